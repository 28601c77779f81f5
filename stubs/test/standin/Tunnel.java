// Stand-in for the device's VPN tunnel. Robolectric has no device behind VpnService.Builder.establish()
// or VpnService.protect(DatagramSocket), so a test or run hands the tunnel in with Tunnel.open(): the
// service gets one end of a connected pair of loopback UDP sockets, which, like the device's tunnel,
// carries one IP packet per read and write; the caller reads and writes packets at the other end.
// Registered as shadows in robolectric.properties.
package standin;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

public class Tunnel {
    private static DatagramChannel serviceEnd;
    private static DatagramChannel deviceEnd;

    /** Makes the next establish() succeed; returns the device's end of the tunnel. */
    public static synchronized DatagramChannel open() throws IOException {
        reset();
        serviceEnd = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        deviceEnd = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        serviceEnd.connect(deviceEnd.getLocalAddress());
        deviceEnd.connect(serviceEnd.getLocalAddress());
        return deviceEnd;
    }

    @Resetter
    public static synchronized void reset() throws IOException {
        if (deviceEnd != null) {
            deviceEnd.close();
        }
        serviceEnd = null;
        deviceEnd = null;
    }

    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        /** As on the device: null when no tunnel can be had (here, when none was handed in). */
        @Implementation
        protected ParcelFileDescriptor establish() {
            synchronized (Tunnel.class) {
                if (serviceEnd == null) {
                    return null;
                }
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
