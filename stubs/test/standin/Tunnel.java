// Stand-in for the device's VPN tunnel. Robolectric has no device behind VpnService.Builder.establish(),
// addAllowedApplication or VpnService.protect(DatagramSocket), so a test or run hands the tunnel in with
// Tunnel.open(): the service gets one end of a connected pair of loopback UDP sockets, which, like the
// device's tunnel, carries one IP packet per read and write; the caller reads and writes packets at the
// other end. Registered as shadows in robolectric.properties.
package standin;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Static state set by open(), failToEstablish() and reset() is read by BuilderShadow.establish();
 * each setter starts from reset(), a requested failure is consumed by the first establish(), and a
 * handed-in tunnel is returned by every establish() until the next reset.
 */
public class Tunnel {
    private static DatagramChannel serviceEnd;
    private static DatagramChannel deviceEnd;
    private static boolean failing;
    private static final List<String> allowed = new ArrayList<>();

    /** Makes the next establish() succeed; returns the device's end of the tunnel. */
    public static synchronized DatagramChannel open() throws IOException {
        reset();
        serviceEnd = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        deviceEnd = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        serviceEnd.connect(deviceEnd.getLocalAddress());
        deviceEnd.connect(serviceEnd.getLocalAddress());
        return deviceEnd;
    }

    /** Makes the next establish() throw, as a device's does when it cannot create the interface. */
    public static synchronized void failToEstablish() throws IOException {
        reset();
        failing = true;
    }

    /** The packages let through the tunnel since the last open(). */
    public static synchronized List<String> allowedApplications() {
        return new ArrayList<>(allowed);
    }

    @Resetter
    public static synchronized void reset() throws IOException {
        if (deviceEnd != null) {
            deviceEnd.close();
        }
        serviceEnd = null;
        deviceEnd = null;
        failing = false;
        allowed.clear();
    }

    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        @RealObject
        private VpnService.Builder builder;

        /** As on the device: an installed package is let through, any other one throws. */
        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
            synchronized (Tunnel.class) {
                allowed.add(packageName);
            }
            return builder;
        }

        /** As on the device: null when no tunnel can be had (here, when none was handed in). */
        @Implementation
        protected ParcelFileDescriptor establish() {
            synchronized (Tunnel.class) {
                if (failing) {
                    failing = false;
                    throw new IllegalStateException("The tunnel's interface could not be created");
                }
                if (serviceEnd == null) {
                    return null;
                }
                // Builder settings such as addresses and routes are ignored here, unlike on a
                // device, where they shape the interface.
                FileDescriptor fd = ReflectionHelpers.getField(serviceEnd, "fd");
                return ReflectionHelpers.callConstructor(ParcelFileDescriptor.class, ClassParameter.from(FileDescriptor.class, fd));
            }
        }
    }

    @Implements(VpnService.class)
    public static class VpnServiceShadow extends ShadowVpnService {
        /** Every socket here already bypasses the tunnel. */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
