/*
 * Tests a DNS filter by sending two hand-built A-record queries over UDP port 53. The first query,
 * for an ordinary domain, checks resolution and is timed. The second, for an advertising domain,
 * is expected to be blocked. `check` combines both into a `Result` with a user message. Any
 * exception, including the 4.5 s receive timeout or a malformed reply, becomes an unreachable
 * result with zero latency.
 */
package com.valberex.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.SecureRandom;

public final class DnsProbe {
    private DnsProbe() {}

    public static Result check(InetAddress target) {
        try {
            long start = System.nanoTime();
            boolean normal = query(target, "example.com", false);
            // Latency covers only the first query, including socket setup, converted from
            // nanoseconds to milliseconds: 23_400_000 ns gives 23 ms.
            long latency = (System.nanoTime() - start) / 1_000_000L;
            // The filter query still runs when the normal one fails, and its outcome is carried in
            // the result.
            boolean filtered = query(target, "googleads.g.doubleclick.net", true);
            if (!normal) {
                return new Result(false, filtered, latency, "El servidor no pudo resolver la prueba. Revisa tu conexión.");
            }
            return new Result(true, filtered, latency, filtered
                ? "El servidor resuelve páginas y filtra el dominio publicitario de prueba."
                : "El túnel responde, pero el dominio publicitario no quedó bloqueado.");
        } catch (Exception e) {
            return new Result(false, false, 0,
                "No hubo respuesta del filtro. Revisa Internet y vuelve a comprobar.");
        }
    }

    private static boolean query(InetAddress target, String host, boolean expectFilter) throws Exception {
        // A random 16-bit id (0–65535) is later compared with the reply header to drop unrelated
        // packets.
        int id = new SecureRandom().nextInt(1 << 16);
        ByteArrayOutputStream question = new ByteArrayOutputStream();
        DataOutputStream q = new DataOutputStream(question);
        q.writeShort(id);
        // Flags 0x0100 set only "recursion desired". The counts that follow are one question and
        // zero answer, authority and additional records.
        q.writeShort(0x0100);
        q.writeShort(1);
        q.writeShort(0);
        q.writeShort(0);
        q.writeShort(0);
        // Each label is written as a length byte followed by its characters, so "a.bc" becomes 1
        // 'a' 2 'b' 'c' and then the terminating 0.
        for (String label : host.split("\\.")) {
            q.writeByte(label.length());
            q.writeBytes(label);
        }
        q.writeByte(0);
        // QTYPE 1 asks for an A record and QCLASS 1 for the Internet class.
        q.writeShort(1);
        q.writeShort(1);
        byte[] request = question.toByteArray();

        try (DatagramSocket socket = new DatagramSocket()) {
            // Connecting the socket means `receive` only accepts datagrams from the target's port
            // 53.
            socket.connect(target, 53);
            socket.setSoTimeout(4500);
            socket.send(new DatagramPacket(request, request.length));
            byte[] buffer = new byte[4096];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // A reply is rejected if it is shorter than the 12-byte header, has a different id, or
            // lacks the QR (response) bit.
            if (packet.getLength() < 12 || u16(buffer, 0) != id || (buffer[2] & 0x80) == 0) {
                return false;
            }
            // The response code is the low nibble of header byte 3. Code 3 is NXDOMAIN.
            int rcode = buffer[3] & 0x0F;
            if (expectFilter && rcode == 3) {
                // NXDOMAIN también cuenta como dominio filtrado.
                return true;
            }
            if (rcode != 0) return false;

            // Questions are skipped by passing each name plus 4 bytes of type and class.
            int offset = 12;
            int questions = u16(buffer, 4);
            for (int i = 0; i < questions; i++) {
                offset = skipName(buffer, packet.getLength(), offset) + 4;
            }

            int answers = u16(buffer, 6);
            boolean answered = false;
            for (int i = 0; i < answers; i++) {
                offset = skipName(buffer, packet.getLength(), offset);
                // Each answer has 10 fixed bytes after its name: type (2), class (2), TTL (4) and
                // data length (2), which is why the length is read at offset 8.
                if (offset + 10 > packet.getLength()) throw new IllegalArgumentException();
                int type = u16(buffer, offset);
                int length = u16(buffer, offset + 8);
                int data = offset + 10;
                offset = data + length;
                if (offset > packet.getLength()) throw new IllegalArgumentException();
                // Only 4-byte A records are examined. An all-zero address counts as a filtered
                // answer, and any other address counts as a real resolution. CNAME and other
                // record types are skipped.
                if (type == 1 && length == 4) {
                    boolean zero = true;
                    for (int b = 0; b < 4; b++) zero &= buffer[data + b] == 0;
                    if (expectFilter && zero) return true;
                    if (!zero) answered = true;
                }
            }
            // A filter query with only real addresses returns false, meaning the advertising
            // domain was not blocked.
            return !expectFilter && answered;
        }
    }

    private static int u16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Returns the offset just past a name. A compression pointer (top bits 11) takes two bytes and
     * ends the name, and a zero length byte ends it too. Labels over 63 bytes, reads past `limit`
     * and names longer than 127 labels throw.
     */
    private static int skipName(byte[] data, int limit, int offset) {
        for (int labels = 0; offset < limit && ++labels < 128; ) {
            int length = data[offset++] & 0xFF;
            if ((length & 0xC0) == 0xC0) {
                if (offset >= limit) throw new IllegalArgumentException();
                return offset + 1;
            }
            if (length == 0) return offset;
            if (length > 63 || offset + length > limit) throw new IllegalArgumentException();
            offset += length;
        }
        throw new IllegalArgumentException();
    }

    /**
     * `latencyMs` is 0 when the probe threw.
     */
    public record Result(boolean reachable, boolean blocking, long latencyMs, String message) {}
}
