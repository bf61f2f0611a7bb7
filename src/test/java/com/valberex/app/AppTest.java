/*
 * Runs the app on Robolectric and drives it as a user would, through the views that `R.id` names
 * and the texts on screen. The static helpers build access profiles, deliver picked files, read or
 * click what is shown and wait for asynchronous work. `RulesTest` and `Start` use these helpers
 * too. `startService` only records the intent here, so `serve` replays each recorded start on one
 * kept `ProtectionService`. Most tests reach a connected tunnel through `protectionOn`, which
 * imports a DNS-only file, grants VPN consent and waits until the controller is up and no longer
 * busy.
 */
package com.valberex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valberex.stubs.AndroidKeyStore;
import com.valberex.stubs.ShadowGoBackend;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.crypto.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The DNS filter address written into every profile; routing only `FILTER/32` makes a profile
     * DNS-only, and a wider route makes it a full tunnel.
     */
    static final String FILTER = "169.254.53.2";
    private final NblockApp app = (NblockApp) RuntimeEnvironment.getApplication();
    /**
     * Null until `serve` first runs; later starts reuse the same service through `withIntent`, as
     * the system delivers new commands to a running service.
     */
    private ServiceController<ProtectionService> service;

    /**
     * Runs before each test so the app finds an `AndroidKeyStore` provider; `install` adds it only
     * when none is registered.
     */
    @Before public void keystore() {
        AndroidKeyStore.install();
    }

    /**
     * Polls every 20 ms and drains the main looper each time so that callbacks posted by
     * background work run. Because of the do-while, the condition is first checked after one sleep
     * and idle. The assertion fails the test once 20 seconds have passed without the condition
     * becoming true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
        } while (!condition.getAsBoolean());
    }

    /**
     * Each call makes fresh key pairs, so two profiles never share keys even when their routes and
     * endpoint are the same.
     */
    static String profile(String routes, String endpoint) {
        return "[Interface]\nPrivateKey = " + new KeyPair().getPrivateKey().toBase64()
            + "\nAddress = 10.53.0.9/32\nDNS = " + FILTER + "\n\n[Peer]\nPublicKey = "
            + new KeyPair().getPublicKey().toBase64() + "\nEndpoint = " + endpoint + "\nAllowedIPs = " + routes + "\n";
    }

    static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /** The texts of the views on screen, one a line in layout order; an empty field shows its hint. */
    static String shown(View view) {
        // `isShown` is false when any ancestor is hidden, so the pages that `show` set to GONE add
        // nothing, not even their children.
        if (!view.isShown()) return "";
        // For example, the empty code field gives "[Código de activación]\n", while a filled field
        // gives its text.
        String text = !(view instanceof TextView t) ? ""
            : (t.length() == 0 && t.getHint() != null ? "[" + t.getHint() + "]" : t.getText()) + "\n";
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) {
            text += shown(group.getChildAt(i));
        }
        return text;
    }

    static void click(View view, String label) {
        // Buttons and switches are TextViews, so this matches them by label; every shown match in
        // the tree is clicked, not only the first.
        if (view instanceof TextView t && t.getText().toString().equals(label) && view.isShown()) view.performClick();
        for (int i = 0; view instanceof ViewGroup group && i < group.getChildCount(); i++) click(group.getChildAt(i), label);
    }

    static MainActivity open() {
        // `setup` takes the activity through create, start and resume, so it is already observing
        // the controller.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Picks a file with these routes in the system's document picker. */
    static void pick(MainActivity activity, String routes, String endpoint) throws Exception {
        // Clicking import records the picker intent instead of opening a picker. A temp file with
        // the profile is then returned as the OK result, which reaches `onActivityResult` under
        // the `PICK` request.
        activity.findViewById(R.id.action_import).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        File file = File.createTempFile("nblock", ".conf");
        Files.writeString(file.toPath(), profile(routes, endpoint));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Runs the next service that the app started, as the system does. */
    private void serve() {
        // Takes the oldest recorded service start, checks that it targets `ProtectionService`, and
        // runs its `onStartCommand` with start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ProtectionService.class.getName(), intent.getComponent().getClassName());
        service = (service == null ? Robolectric.buildService(ProtectionService.class, intent).create()
            : service.withIntent(intent)).startCommand(0, 1);
    }

    private MainActivity protectionOn() throws Exception {
        MainActivity activity = open();
        pick(activity, FILTER + "/32", "activation.example:51820");
        // The import finishes asynchronously, and the primary button is enabled only after the
        // profile is stored.
        await(() -> activity.findViewById(R.id.action_primary).isEnabled());
        activity.findViewById(R.id.action_primary).performClick();
        // The system asks for VPN consent, and the user gives it.
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        // An OK result for the consent request makes the activity start `ProtectionService`, which
        // `serve` then runs.
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        serve();
        await(() -> app.controller().isUp() && !app.controller().isBusy());
        return activity;
    }

    private Notification notification() {
        // Takes the first notification that was posted, which is the service's foreground
        // notification.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    @Test public void opensOnProtectionAndSwitchesTabs() throws Exception {
        MainActivity activity = open();
        // With no saved access the status shows the first-use text, and the primary button stays
        // disabled because `hasProfile` is false.
        await(() -> status(activity).equals("Activa tu acceso para empezar."));
        View code = activity.findViewById(R.id.activation_code);
        assertTrue(code.isShown());
        activity.findViewById(R.id.tab_activity).performClick();
        assertFalse(code.isShown());
        activity.findViewById(R.id.tab_settings).performClick();
        assertTrue(shown(activity.getWindow().getDecorView()).contains("Filtro DNS: Sin acceso"));
        activity.findViewById(R.id.tab_protection).performClick();
        assertTrue(code.isShown());
        assertFalse(activity.findViewById(R.id.action_primary).isEnabled());
    }

    @Test public void importsDnsOnlyAccessAndRefusesFullTunnel() throws Exception {
        MainActivity activity = open();
        pick(activity, FILTER + "/32", "activation.example:51820");
        await(() -> status(activity).equals("Tu acceso está listo."));
        // The second file routes everything. It must be refused without replacing the first
        // access, which the endpoint check proves.
        pick(activity, "0.0.0.0/0", "other.example:51820");
        await(() -> status(activity).startsWith("No se pudo importar."));
        assertEquals("activation.example:51820", app.controller().endpoint());
    }

    @Test public void newStartReadsTheSavedAccess() throws Exception {
        MainActivity first = open();
        pick(first, FILTER + "/32", "activation.example:51820");
        await(() -> app.controller().hasProfile());
        // Running the application's `onCreate` again makes a new controller, which must read the
        // access saved by the first one.
        app.onCreate();
        MainActivity second = open();
        second.findViewById(R.id.tab_settings).performClick();
        await(() -> shown(second.getWindow().getDecorView())
            .contains("Filtro DNS: " + FILTER + "\nServidor: activation.example:51820"));
    }

    @Test public void turnsProtectionOnAndOffFromTheButton() throws Exception {
        MainActivity activity = protectionOn();
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
        // The first notification text is the preparing text; the test waits until the service has
        // replaced it.
        await(() -> !notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("Preparando conexión…"));
        Notification shown = notification();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
            shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Desactivar protección", ((TextView) activity.findViewById(R.id.action_primary)).getText());
        activity.findViewById(R.id.action_primary).performClick();
        serve();
        await(() -> status(activity).equals("Protección desactivada."));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test public void turnsProtectionOffFromTheNotification() throws Exception {
        MainActivity activity = protectionOn();
        Notification shown = notification();
        assertEquals("Desactivar", shown.actions[0].title);
        // Sending the action's PendingIntent records a service start, which `serve` delivers to
        // the same service.
        shown.actions[0].actionIntent.send();
        serve();
        await(() -> status(activity).equals("Protección desactivada."));
        assertFalse(app.controller().isUp());
    }

    @Test public void seesATunnelThatDropsByItself() throws Exception {
        MainActivity activity = protectionOn();
        // Reads the controller's private `backend` field by reflection and calls `drop` on its
        // shadow, so the tunnel ends without any action from the app.
        ShadowGoBackend backend = Shadow.extract((GoBackend) ReflectionHelpers.getField(app.controller(), "backend"));
        backend.drop();
        await(() -> status(activity).startsWith("La conexión se cerró. Puedes activarla de nuevo."));
        // After the drop, the app must also stop the protection service.
        assertEquals(ProtectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void listsAndClearsActivity() throws Exception {
        MainActivity activity = protectionOn();
        activity.findViewById(R.id.action_primary).performClick();
        serve();
        await(() -> status(activity).equals("Protección desactivada."));
        activity.findViewById(R.id.tab_activity).performClick();
        String list = shown(activity.getWindow().getDecorView());
        // History lists the newest event first; `(?s)` lets `.*` cross lines, so other events may
        // sit between the three checked ones.
        assertTrue(list, list.matches("(?s).*\\d\\d/\\d\\d \\d\\d:\\d\\d  Protección desactivada\n.*Túnel cifrado conectado\n"
            + ".*Acceso guardado y cifrado en este teléfono\n.*"));
        click(activity.getWindow().getDecorView(), "Borrar actividad");
        await(() -> shown(activity.getWindow().getDecorView()).contains("Todavía no hay actividad."));
    }

    @Test public void settingsShowAccessKeepSwitchAndForget() throws Exception {
        MainActivity activity = open();
        pick(activity, FILTER + "/32", "activation.example:51820");
        activity.findViewById(R.id.tab_settings).performClick();
        View screen = activity.getWindow().getDecorView();
        await(() -> shown(screen).contains("Filtro DNS: " + FILTER + "\nServidor: activation.example:51820"));
        click(screen, app.getString(R.string.auto_reconnect));
        assertTrue(app.controller().preferences().getBoolean("auto_reconnect", false));
        // With the Keystore out of reach, forgetting says so instead of passing as done.
        Security.removeProvider("AndroidKeyStore");
        click(screen, "Olvidar este acceso");
        await(() -> status(activity).equals("No se pudo eliminar el acceso. Inténtalo de nuevo."));
        AndroidKeyStore.install();
        click(screen, "Olvidar este acceso");
        await(() -> status(activity).equals("Activa tu acceso para empezar.") && !app.controller().hasProfile());
    }

    @Test public void reconnectsOnOpeningAndOnAlwaysOnStart() throws Exception {
        MainActivity activity = protectionOn();
        activity.findViewById(R.id.tab_settings).performClick();
        // Turns on auto reconnect while connected, which is the state the reconnect in `onCreate`
        // needs.
        click(activity.getWindow().getDecorView(), app.getString(R.string.auto_reconnect));
        // The process ends while connected, and the app is opened again.
        app.onCreate();
        // The new process has a new service instance, so `serve` must build one instead of reusing
        // the old one.
        service = null;
        open();
        serve();
        await(() -> app.controller().isUp());
        // The system's always-on start names no component (Robolectric's ServiceController would add one).
        Robolectric.buildService(GoBackend.VpnService.class).create().get()
            .onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 1);
        assertEquals(ProtectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void activatesWithACode() throws Exception {
        MainActivity activity = open();
        EditText code = activity.findViewById(R.id.activation_code);
        code.setText("abc");
        activity.findViewById(R.id.action_activate).performClick();
        // The three codes reach three outcomes: "abc" is refused as malformed, 9999 as
        // unavailable, and 0001 is activated.
        await(() -> status(activity).equals("Revisa el código de activación."));
        code.setText("NBLOCK-PRUEBA-9999");
        activity.findViewById(R.id.action_activate).performClick();
        await(() -> status(activity).equals("El código no está disponible. Comprueba que sea correcto y no se haya usado."));
        code.setText("NBLOCK-PRUEBA-0001");
        activity.findViewById(R.id.action_activate).performClick();
        await(() -> status(activity).equals("Acceso activado en este teléfono."));
        activity.findViewById(R.id.tab_settings).performClick();
        assertTrue(shown(activity.getWindow().getDecorView()).contains("Filtro DNS: " + FILTER + "\n"));
    }

    @Test public void checksTheFilter() throws Exception {
        MainActivity activity = protectionOn();
        View check = activity.findViewById(R.id.action_check);
        // The check after connecting runs by itself.
        await(() -> app.controller().diagnosis() != null && check.isEnabled());
        long first = app.controller().checkedAt();
        check.performClick();
        // A later `checkedAt` proves the click ran a new check rather than the test reading the
        // first result.
        await(() -> app.controller().checkedAt() > first && check.isEnabled());
        assertTrue(status(activity), status(activity).matches(
            "(?s)El servidor resuelve páginas y filtra el dominio publicitario de prueba\\..*Latencia: \\d+ ms"));
    }
}
