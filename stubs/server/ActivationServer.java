/*
 * Stand-in for the activation service, https://activation.example/api/v1/activate: a small HTTPS
 * server on this machine's port 443 that really redeems the codes listed in a text file, one a
 * line. POST {code, public_key} binds a code to the first public key that redeems it and answers
 * 200 with the access; the same key gets the same answer again, another key 403, an unknown code
 * 404, and a body without both fields or a key that is not 32 bytes in Base64 400. Each
 * redemption takes the next client address of a small pool and a fresh preshared key;
 * server_public_key is this server's own X25519 key, made when it starts.
 *
 * java ActivationServer.java KEYSTORE PASSWORD CODES DNS ENDPOINT
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ActivationServer {
    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(args[0])) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        Set<String> codes = Files.readAllLines(Path.of(args[2])).stream()
            .map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toSet());
        String dns = args[3], endpoint = args[4];
        byte[] encoded = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        String serverKey = base64(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length));
        SecureRandom random = new SecureRandom();
        // Code -> {public key, answer}.
        Map<String, String[]> redeemed = new HashMap<>();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/v1/activate", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String code = field(body, "code"), key = field(body, "public_key");
            String answer = "{}";
            int status;
            synchronized (redeemed) {
                if (code == null || key == null || !isKey(key)) {
                    status = 400;
                } else if (!codes.contains(code)) {
                    status = 404;
                } else {
                    if (!redeemed.containsKey(code)) {
                        byte[] preshared = new byte[32];
                        random.nextBytes(preshared);
                        redeemed.put(code, new String[] {key, "{\"client_address\":\"10.53.0." + (redeemed.size() + 2)
                            + "/32\",\"dns\":\"" + dns + "\",\"server_public_key\":\"" + serverKey
                            + "\",\"preshared_key\":\"" + base64(preshared) + "\",\"endpoint\":\"" + endpoint + "\"}"});
                    }
                    String[] earlier = redeemed.get(code);
                    status = earlier[0].equals(key) ? 200 : 403;
                    if (status == 200) answer = earlier[1];
                }
            }
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        System.out.println("Activation service stand-in on https://activation.example:443");
    }

    /** A string field of a flat JSON object, with JSON's escaped slashes undone; null if missing. */
    private static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\/)*)\"").matcher(json);
        return match.find() ? match.group(1).replace("\\/", "/") : null;
    }

    private static boolean isKey(String text) {
        try {
            return Base64.getDecoder().decode(text).length == 32;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
