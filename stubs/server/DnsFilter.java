/*
 * Stand-in for the DNS filter: a small UDP DNS server that answers each A query. A name on the
 * blocklist, or under a domain on it, gets 0.0.0.0; a name in the records file ("name address"
 * lines) gets that address; anything else gets NXDOMAIN. A query of another type gets the same
 * status with no answer.
 *
 * java DnsFilter.java ADDRESS BLOCKLIST RECORDS
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DnsFilter {
    private static final Set<String> BLOCKED = new HashSet<>();
    private static final Map<String, byte[]> RECORDS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            if (!line.isBlank()) BLOCKED.add(line.trim().toLowerCase(Locale.ROOT));
        }
        for (String line : Files.readAllLines(Path.of(args[2]))) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) RECORDS.put(parts[0].toLowerCase(Locale.ROOT), InetAddress.getByName(parts[1]).getAddress());
        }
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(args[0], 53))) {
            System.out.println("DNS filter stand-in on " + args[0] + ":53");
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(buffer, packet.getLength()));
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        }
    }

    /** The reply to one query, or null for a packet that is not a query with one question. */
    private static byte[] answer(byte[] query) throws Exception {
        if (query.length < 12 || (query[2] & 0x80) != 0 || u16(query, 4) != 1) return null;
        StringBuilder name = new StringBuilder();
        int at = 12;
        for (int length; at < query.length && (length = query[at] & 0xFF) != 0; at += 1 + length) {
            if (length > 63 || at + 1 + length >= query.length) return null;
            name.append(name.length() == 0 ? "" : ".").append(new String(query, at + 1, length, StandardCharsets.US_ASCII));
        }
        int end = at + 5;
        if (end > query.length) return null;
        String host = name.toString().toLowerCase(Locale.ROOT);
        byte[] address = null;
        for (String domain = host; address == null && !domain.isEmpty();
                domain = domain.contains(".") ? domain.substring(domain.indexOf('.') + 1) : "") {
            if (BLOCKED.contains(domain)) address = new byte[4];
        }
        if (address == null) address = RECORDS.get(host);
        boolean answered = address != null && u16(query, at + 1) == 1;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(u16(query, 0));
        // QR and RA set; opcode and RD copied from the query; rcode 3 (NXDOMAIN) for an unknown name.
        out.writeShort(0x8080 | (u16(query, 2) & 0x7900) | (address == null ? 3 : 0));
        out.writeShort(1);
        out.writeShort(answered ? 1 : 0);
        out.writeShort(0);
        out.writeShort(0);
        out.write(query, 12, end - 12);
        if (answered) {
            // A pointer to the question's name, type A, class IN, a TTL of 60 s and four bytes.
            out.writeShort(0xC00C);
            out.writeShort(1);
            out.writeShort(1);
            out.writeInt(60);
            out.writeShort(4);
            out.write(address);
        }
        return bytes.toByteArray();
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }
}
