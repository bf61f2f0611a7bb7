/*
 * Tests the rules underneath the screen: the validator's refusals, the encrypted store's integrity
 * check, the cap on the event history and its reload, and how `ActivationClient` treats typed and
 * reused codes. Each test runs against the Robolectric app with the in-memory keystore installed.
 */
package com.valberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valberex.stubs.AndroidKeyStore;
import com.wireguard.crypto.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.AEADBadTagException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Built once for the class, so every test uses the same keys and the same DNS-only routes.
     */
    private static final String ACCESS = AppTest.profile(AppTest.FILTER + "/32", "activation.example:51820");
    private final NblockApp app = (NblockApp) RuntimeEnvironment.getApplication();

    @Before public void keystore() {
        AndroidKeyStore.install();
    }

    private static void refused(String profile, String message) {
        // The refusal must be an `IllegalArgumentException` whose message is exactly the given
        // text.
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> ProfileValidator.parse(profile)).getMessage());
    }

    @Test public void validatorRefusesWideRoutesLoopbackFiltersAndSecondPeers() {
        // A /24 covers more than the single filter address, so this counts as changing the
        // browsing route.
        refused(AppTest.profile("169.254.53.0/24", "activation.example:51820"),
            "Este acceso cambia la ruta de navegación. Usa un perfil de solo DNS.");
        refused(AppTest.profile("127.0.0.1/32", "activation.example:51820").replace("DNS = " + AppTest.FILTER, "DNS = 127.0.0.1"),
            "La dirección del filtro no es válida.");
        refused(ACCESS + "\n[Peer]\nPublicKey = " + new KeyPair().getPublicKey().toBase64()
            + "\nEndpoint = other.example:51820\nAllowedIPs = " + AppTest.FILTER + "/32\n",
            "Nblock necesita un acceso individual de solo DNS.");
    }

    @Test public void storeRefusesAnAlteredFile() throws Exception {
        ProfileStore store = new ProfileStore(app);
        store.save(ACCESS);
        assertEquals(ACCESS, store.load());
        File file = new File(app.getNoBackupFilesDir(), "access.bin");
        byte[] data = Files.readAllBytes(file.toPath());
        // Flipping one bit of the stored ciphertext must fail authenticated decryption and not
        // return altered text.
        data[data.length - 1] ^= 1;
        Files.write(file.toPath(), data);
        assertThrows(AEADBadTagException.class, store::load);
    }

    @Test public void eventsAreTrimmedTo24AndReadBackOnANewStart() throws Exception {
        JSONArray saved = new JSONArray();
        // Thirty events with times 0 to 29. The controller keeps 24 of them, Evento 0 to Evento
        // 23. The import adds its event at the front and pushes out Evento 23, so the last of the
        // 24 is Evento 22.
        for (int i = 0; i < 30; i++) saved.put(new JSONObject().put("time", i).put("text", "Evento " + i));
        app.controller().preferences().edit().putString("events", saved.toString()).commit();
        TunnelController controller = new TunnelController(app);
        assertEquals(24, controller.history().size());
        controller.importProfile(ACCESS, () -> {}, text -> {});
        AppTest.await(() -> controller.history().get(0).text().equals("Acceso guardado y cifrado en este teléfono"));
        List<TunnelController.Event> again = new TunnelController(app).history();
        assertEquals(24, again.size());
        assertEquals("Acceso guardado y cifrado en este teléfono", again.get(0).text());
        assertEquals("Evento 22", again.get(23).text());
    }

    @Test public void activationNormalisesATypedCode() throws Exception {
        // Surrounding spaces, lower case and an inner space in the typed code still lead to a
        // working access.
        assertTrue(ActivationClient.activate(app, "  nblock-prueba-00 02 ").contains("DNS = " + AppTest.FILTER + "\n"));
    }

    @Test public void activationRefusesACodeRedeemedByAnotherPhone() throws Exception {
        String access = ActivationClient.activate(app, "NBLOCK-PRUEBA-0003");
        // A retry with the key pair kept for this code gets the same access.
        assertEquals(access, ActivationClient.activate(app, "NBLOCK-PRUEBA-0003"));
        // Deleting only the file of the kept key pair makes this phone look new, so the code,
        // already redeemed, is refused.
        new ProfileStore(app, "activation.bin").deleteFileOnly();
        assertEquals("El código no está disponible. Comprueba que sea correcto y no se haya usado.",
            assertThrows(IllegalArgumentException.class, () -> ActivationClient.activate(app, "NBLOCK-PRUEBA-0003")).getMessage());
    }
}
