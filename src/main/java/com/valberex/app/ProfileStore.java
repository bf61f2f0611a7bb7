/*
 * Stores one string per file, encrypted with AES-256-GCM using a key held in the Android Keystore
 * under a single alias. File layout: version byte 1, IV length, IV, then ciphertext with its tag,
 * written through `AtomicFile`. `save` and `load` also require a valid DNS-only profile, while the
 * package-private payload methods accept any string, such as pending activation data. Every
 * instance uses the same key alias, so `clear()` makes every file written by any instance
 * undecryptable.
 */
package com.valberex.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class ProfileStore {
    private static final String ALIAS = "nblock.profile.v1";
    private final AtomicFile file;

    public ProfileStore(Context context) {
        this(context, "access.bin");
    }

    ProfileStore(Context context, String fileName) {
        // The no-backup directory keeps the file out of backups, where it could not be decrypted
        // anyway because Keystore keys stay on the device.
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), fileName));
    }

    /**
     * The key is generated on first use. Because randomized encryption is required, the Keystore
     * picks each IV, which is why `savePayload` reads it back with `getIV()`.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
            generator.generateKey();
        }
        return (SecretKey) store.getKey(ALIAS, null);
    }

    public synchronized void save(String config) throws Exception {
        ProfileValidator.parse(config);
        savePayload(config);
    }

    synchronized void savePayload(String payload) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8));
        // Size example: a 12-byte IV and a 10-byte payload give 10 + 16 tag = 26 ciphertext bytes,
        // so the blob is 2 + 12 + 26 = 40 bytes.
        byte[] blob = ByteBuffer.allocate(2 + iv.length + encrypted.length)
            .put((byte) 1).put((byte) iv.length).put(iv).put(encrypted).array();
        // `AtomicFile` writes to a side file and replaces the base file only in `finishWrite`.
        // `failWrite` discards the partial write and keeps the previous contents.
        FileOutputStream output = file.startWrite();
        try {
            output.write(blob);
            file.finishWrite(output);
        } catch (Exception e) {
            file.failWrite(output);
            throw e;
        }
    }

    public synchronized String load() throws Exception {
        String payload = loadPayload();
        if (payload == null) return null;
        // Validar también el acceso final, no solo un material local pendiente.
        ProfileValidator.parse(payload);
        return payload;
    }

    synchronized String loadPayload() throws Exception {
        if (!file.getBaseFile().exists()) return null;
        ByteBuffer blob = ByteBuffer.wrap(file.readFully());
        // Together with the next check, the file must be at least 31 bytes: 2 header bytes, a
        // 12-byte IV, a 16-byte tag and at least one more byte.
        if (blob.remaining() < 30 || blob.get() != 1) {
            throw new IllegalStateException("Acceso cifrado inválido");
        }
        int ivLength = Byte.toUnsignedInt(blob.get());
        if (ivLength != 12 || blob.remaining() <= ivLength + 16) {
            throw new IllegalStateException("Acceso cifrado inválido");
        }
        byte[] iv = new byte[ivLength];
        blob.get(iv);
        byte[] encrypted = new byte[blob.remaining()];
        blob.get(encrypted);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With a 128-bit tag, `doFinal` throws if the data was altered or the key was replaced.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
    }

    /**
     * Removes only the file and keeps the Keystore key, so other files stay readable.
     */
    synchronized void deleteFileOnly() {
        file.delete();
    }

    public synchronized void clear() throws Exception {
        file.delete();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) store.deleteEntry(ALIAS);
    }
}
