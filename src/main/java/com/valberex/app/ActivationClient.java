/*
 * Redeems an activation code for a DNS-only WireGuard profile and returns the profile text without
 * storing it. The code is normalised, and its SHA-256 hash decides whether the key pair kept
 * encrypted in "activation.bin" can be reused or a new one must be generated and saved. The code
 * and the public key are then POSTed over HTTPS. The JSON reply is turned into an
 * `[Interface]`/`[Peer]` profile, and `ProfileValidator` must accept it before it is returned.
 * Every failure becomes an exception whose Spanish message is meant for the user.
 */
package com.valberex.app;

import android.content.Context;
import android.util.Base64;

import com.wireguard.crypto.Key;
import com.wireguard.crypto.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class ActivationClient {
    private ActivationClient() {}

    public static String activate(Context context, String rawCode) throws Exception {
        // Normalisation removes outer whitespace and inner spaces, then upper-cases with the root
        // locale, so " ab12 cd34-ef56 " becomes "AB12CD34-EF56" (13 characters), which the 12–80
        // character pattern accepts.
        String code = rawCode.trim().replace(" ", "").toUpperCase(Locale.ROOT);
        if (!code.matches("[A-Z0-9-]{12,80}")) {
            throw new IllegalArgumentException("Revisa el código de activación.");
        }
        ProfileStore store = new ProfileStore(context, "activation.bin");
        // Only this hash of the normalised code goes to disk, so a saved key is tied to one code
        // without keeping the code itself.
        String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
            .digest(code.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

        KeyPair pair = null;
        // If the hash does not match, `pair` stays null and the saved key from a different code is
        // overwritten below.
        try {
            String pendingPayload = store.loadPayload();
            if (pendingPayload != null) {
                JSONObject pending = new JSONObject(pendingPayload);
                if (hash.equals(pending.getString("code_hash"))) {
                    pair = new KeyPair(Key.fromBase64(pending.getString("private_key")));
                }
            }
        } catch (Exception ignored) {
            // Cualquier estado local incompleto se sustituye por una nueva pareja.
        }
        if (pair == null) {
            // The new key is saved before the request, so a retry with the same code sends the
            // same public key even if this attempt fails after the server replies.
            pair = new KeyPair();
            store.savePayload(new JSONObject()
                .put("code_hash", hash)
                .put("private_key", pair.getPrivateKey().toBase64())
                .toString());
        }

        URL endpoint = new URL("https://activation.example/api/v1/activate");
        if (!endpoint.getProtocol().equals("https")) {
            throw new IllegalArgumentException("La activación requiere HTTPS.");
        }
        HttpsURLConnection connection = (HttpsURLConnection) endpoint.openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            // Redirects are not followed, so any 3xx reply falls through to the generic non-200
            // error below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            byte[] body = new JSONObject()
                .put("code", code)
                .put("public_key", pair.getPublicKey().toBase64())
                .toString()
                .getBytes(StandardCharsets.UTF_8);
            connection.getOutputStream().write(body);

            // Status 400, 403 and 404 are treated as a bad or used code, and 429 as rate limiting;
            // all four raise `IllegalArgumentException`. Every other non-200 status raises
            // `IllegalStateException`.
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NOT_FOUND
                    || status == HttpURLConnection.HTTP_BAD_REQUEST
                    || status == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new IllegalArgumentException("El código no está disponible. Comprueba que sea correcto y no se haya usado.");
            }
            if (status == 429) {
                throw new IllegalArgumentException("Espera un momento antes de volver a intentarlo.");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("El servicio de activación no está disponible. Inténtalo más tarde.");
            }

            byte[] response;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                int read;
                // The 16 KiB cap is checked after each chunk, so at most 16384 + 2048 bytes are
                // buffered before the reply is rejected.
                while ((read = input.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                    if (buffer.size() > 16 * 1024) {
                        throw new IllegalStateException("Respuesta de activación no válida.");
                    }
                }
                response = buffer.toByteArray();
            }
            if (response.length > 16 * 1024) {
                throw new IllegalStateException("Respuesta de activación no válida.");
            }
            JSONObject json = new JSONObject(new String(response, StandardCharsets.UTF_8));
            // `AllowedIPs` is the DNS server address with /32, so only traffic to the filter uses
            // the tunnel. This is exactly the route shape that `ProfileValidator` requires.
            String profile = "[Interface]\n"
                + "PrivateKey = " + pair.getPrivateKey().toBase64() + "\n"
                + "Address = " + safe(json.getString("client_address")) + "\n"
                + "DNS = " + safe(json.getString("dns")) + "\n"
                + "MTU = 1280\n\n"
                + "[Peer]\n"
                + "PublicKey = " + safe(json.getString("server_public_key")) + "\n"
                + "PresharedKey = " + safe(json.getString("preshared_key")) + "\n"
                + "Endpoint = " + safe(json.getString("endpoint")) + "\n"
                + "AllowedIPs = " + safe(json.getString("dns")) + "/32\n"
                + "PersistentKeepalive = 25\n";
            // Comprueba que el perfil generado sea un acceso válido de solo DNS.
            ProfileValidator.parse(profile);
            return profile;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A value over 256 characters or one containing CR or LF is rejected, so a reply field cannot
     * add extra lines or keys to the profile.
     */
    private static String safe(String value) {
        if (value.length() > 256 || value.contains("\n") || value.contains("\r")) {
            throw new IllegalArgumentException("Respuesta de activación no válida.");
        }
        return value;
    }
}
