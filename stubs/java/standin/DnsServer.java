// Stand-in for the ad-blocking DNS servers the app talks to, because those servers can't be
// had here. A small UDP DNS server: names on the block list (and their subdomains) get 0.0.0.0
// or ::, names in the hosts file get their address, and all other names get NXDOMAIN.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Address;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Answers DNS queries from two tables filled once by the constructor: start() runs the receive
 * loop on a daemon thread, answer() builds each reply, and close() ends the loop by closing the
 * shared socket. Incoming replies and packets that fail to parse get no response, and no query is
 * ever forwarded upstream.
 */
public class DnsServer implements AutoCloseable {
    private static final long TTL = 60;

    private final Set<String> blocked = new HashSet<>();
    private final Map<String, List<InetAddress>> hosts = new HashMap<>();
    private final DatagramSocket socket;

    /** Reads the block list (one name per line) and the hosts file ("ADDRESS NAME"), then binds. */
    public DnsServer(String bindAddress, int port, Path blockList, Path hostsFile) throws IOException {
        for (String line : Files.readAllLines(blockList)) {
            String name = normalize(stripComment(line));
            if (!name.isEmpty()) {
                blocked.add(name);
            }
        }
        for (String line : Files.readAllLines(hostsFile)) {
            String[] parts = stripComment(line).trim().split("\\s+");
            if (parts.length < 2) {
                continue;
            }
            InetAddress address = Address.getByAddress(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                hosts.computeIfAbsent(normalize(parts[i]), k -> new ArrayList<>()).add(address);
            }
        }
        socket = new DatagramSocket(new InetSocketAddress(Address.getByAddress(bindAddress), port));
    }

    /** Answers queries on a daemon thread until close() is called. */
    public void start() {
        Thread thread = new Thread(this::serve, "DnsServer " + socket.getLocalSocketAddress());
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        socket.close();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply;
                try {
                    Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                    if (query.getHeader().getFlag(Flags.QR) || query.getQuestion() == null) {
                        continue;
                    }
                    reply = answer(query).toWire();
                } catch (IOException | RuntimeException e) {
                    continue; // malformed packet: ignore it
                }
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // socket closed, or a send failed: the loop condition decides
            }
        }
    }

    private Message answer(Message query) throws IOException {
        Record question = query.getQuestion();
        Message response = new Message(query.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        // RA is set though nothing is resolved recursively, unlike a real resolver.
        response.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        response.addRecord(question, Section.QUESTION);

        Name name = question.getName();
        String key = normalize(name.toString());
        int type = question.getType();
        if (isBlocked(key)) {
            if (type == Type.A) {
                response.addRecord(new ARecord(name, DClass.IN, TTL,
                        InetAddress.getByAddress(new byte[4])), Section.ANSWER);
            } else if (type == Type.AAAA) {
                response.addRecord(new AAAARecord(name, DClass.IN, TTL,
                        InetAddress.getByAddress(new byte[16])), Section.ANSWER);
            }
        } else if (hosts.containsKey(key)) {
            for (InetAddress address : hosts.get(key)) {
                if (type == Type.A && address instanceof Inet4Address) {
                    response.addRecord(new ARecord(name, DClass.IN, TTL, address), Section.ANSWER);
                } else if (type == Type.AAAA && address instanceof Inet6Address) {
                    response.addRecord(new AAAARecord(name, DClass.IN, TTL, address), Section.ANSWER);
                }
            }
        } else {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        }
        return response;
    }

    /** True if the name or one of its parent domains is on the block list. */
    private boolean isBlocked(String name) {
        while (true) {
            if (blocked.contains(name)) {
                return true;
            }
            int dot = name.indexOf('.');
            if (dot < 0) {
                return false;
            }
            name = name.substring(dot + 1);
        }
    }

    private static String stripComment(String line) {
        int hash = line.indexOf('#');
        return hash < 0 ? line : line.substring(0, hash);
    }

    private static String normalize(String name) {
        name = name.trim().toLowerCase(Locale.ROOT);
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }
}
