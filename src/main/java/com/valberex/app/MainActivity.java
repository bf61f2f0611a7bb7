/*
 * The launcher screen, built in code from the views that `R.id` names: three tabs (Protección,
 * Actividad, Ajustes) over one scrolling page. It takes the one `TunnelController` from
 * `NblockApp`, observes it while on screen and refreshes every page on each change. The last
 * failure text from a controller callback replaces the controller's message until the next action.
 */
package com.valberex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class MainActivity extends Activity {
    /**
     * Request codes that tell `onActivityResult` which result arrived: `PICK` for the document
     * picker and `CONSENT` for the VPN consent screen. They must stay distinct.
     */
    private static final int PICK = 1;
    private static final int CONSENT = 2;
    private static final String AUTO_RECONNECT = "auto_reconnect";

    private TunnelController controller;
    /**
     * Held in a field so that `onStart` and `onStop` pass the same object; a fresh `this::render`
     * at each call is not guaranteed to be the same instance, so `remove` could miss it.
     */
    private final TunnelController.Listener observer = this::render;
    /**
     * When null, the status shows `controller.message()`. Each user action clears it, and `fail`
     * sets it.
     */
    private String failure;
    private LinearLayout protection, activity, settings, events;
    private TextView status, access;
    private EditText code;
    private Button activate, importFile, primary, check, forget;
    private Button[] tabs;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = ((NblockApp) getApplication()).controller();

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.ic_nblock);
        status = text(R.id.status_text, "");
        code = new EditText(this);
        code.setId(R.id.activation_code);
        code.setHint("Código de activación");
        code.setSingleLine();
        activate = button(R.id.action_activate, "Activar acceso", v -> {
            failure = null;
            // On success the code field is cleared; on failure the text goes to `fail`, which
            // shows it in place of the controller's message.
            controller.activate(code.getText().toString(), () -> code.setText(""), this::fail);
        });
        importFile = button(R.id.action_import, "Importar archivo de acceso", v -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK));
        primary = button(R.id.action_primary, "", v -> toggle());
        check = button(R.id.action_check, "Comprobar filtro", v -> {
            failure = null;
            controller.check();
        });
        protection = page(logo, status, code, activate, importFile, primary, check);

        events = page();
        activity = page(events, button(View.NO_ID, "Borrar actividad", v -> controller.clearHistory()));

        Switch reconnect = new Switch(this);
        reconnect.setText(R.string.auto_reconnect);
        // The switch gets its saved state before the listener is attached, so setting it here does
        // not write back. Each later change is saved with `apply`, which writes asynchronously.
        reconnect.setChecked(controller.preferences().getBoolean(AUTO_RECONNECT, false));
        reconnect.setOnCheckedChangeListener((v, on) ->
            controller.preferences().edit().putBoolean(AUTO_RECONNECT, on).apply());
        access = text(View.NO_ID, "");
        forget = button(View.NO_ID, "Olvidar este acceso", v -> {
            failure = null;
            controller.forget(() -> {});
        });
        settings = page(access, reconnect, forget);

        tabs = new Button[] {
            button(R.id.tab_protection, "Protección", v -> show(protection)),
            button(R.id.tab_activity, "Actividad", v -> show(activity)),
            button(R.id.tab_settings, "Ajustes", v -> show(settings)),
        };
        LinearLayout bar = new LinearLayout(this);
        for (Button tab : tabs) {
            // A width of zero with weight 1 gives each of the three tabs an equal share of the
            // bar.
            bar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        ScrollView scroll = new ScrollView(this);
        // All three pages sit in one scroll view; `show` sets two of them to GONE, so only one
        // takes space.
        scroll.addView(page(protection, activity, settings));
        LinearLayout root = page(bar, scroll);
        root.setPadding(24, 24, 24, 24);
        setContentView(root);
        show(protection);

        // The process ended while connected: with auto_reconnect on, opening the app connects again.
        if (savedInstanceState == null && controller.preferences().getBoolean(AUTO_RECONNECT, false)
                && controller.wanted() && !controller.isUp() && !controller.isBusy()) {
            ProtectionService.start(this);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Observing only while started means that changes made while the activity was stopped are
        // missed, so `render` runs at once to catch up.
        controller.observe(observer);
        render();
    }

    @Override protected void onStop() {
        controller.remove(observer);
        super.onStop();
    }

    private void toggle() {
        failure = null;
        if (controller.isUp()) {
            startService(new Intent(this, ProtectionService.class).setAction(ProtectionService.STOP));
            return;
        }
        // `prepare` returns an intent when the user has not yet consented. The start then waits
        // for an OK result under `CONSENT`; a null return means consent is held, so the service
        // starts directly.
        Intent consent = VpnService.prepare(this);
        if (consent != null) startActivityForResult(consent, CONSENT);
        else ProtectionService.start(this);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled consent leaves protection off, and a cancelled picker changes nothing.
        if (result != RESULT_OK) return;
        if (request == CONSENT) ProtectionService.start(this);
        if (request == PICK && data != null && data.getData() != null) {
            failure = null;
            // The whole file is read as UTF-8. Any exception from opening or reading gives one
            // generic message instead of reaching the controller.
            try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                controller.importProfile(new String(input.readAllBytes(), StandardCharsets.UTF_8), () -> {}, this::fail);
            } catch (Exception e) {
                fail("No se pudo leer el archivo elegido.");
            }
        }
    }

    private void fail(String text) {
        failure = text;
        render();
    }

    private void show(LinearLayout page) {
        // The order of `pages` matches the order of `tabs`, so the same index selects a page and
        // bolds its tab.
        LinearLayout[] pages = {protection, activity, settings};
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(pages[i] == page ? View.VISIBLE : View.GONE);
            tabs[i].setTypeface(null, pages[i] == page ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    private void render() {
        boolean up = controller.isUp(), busy = controller.isBusy(), idle = !up && !busy;
        StringBuilder text = new StringBuilder(failure != null ? failure : controller.message());
        if (up) {
            // The counters use integer division, so 5000 bytes received shows as 4 KB.
            text.append("\nConectado desde las ").append(time("HH:mm", controller.connectedAt()))
                .append("\nRecibido: ").append(controller.received() / 1024).append(" KB · Enviado: ")
                .append(controller.sent() / 1024).append(" KB");
        }
        DnsProbe.Result diagnosis = controller.diagnosis();
        if (diagnosis != null) {
            text.append("\nÚltimo diagnóstico (").append(time("HH:mm", controller.checkedAt())).append("): ")
                .append(diagnosis.message()).append(" Latencia: ").append(diagnosis.latencyMs()).append(" ms");
        }
        status.setText(text);
        // Changing the access is allowed only when the tunnel is neither up nor busy.
        code.setEnabled(idle);
        activate.setEnabled(idle);
        importFile.setEnabled(idle);
        primary.setText(up ? "Desactivar protección" : "Activar protección");
        // When up, the button is enabled so that it can turn protection off. When down, it is
        // enabled only if a profile exists to connect with, and never while busy.
        primary.setEnabled(!busy && (up || controller.hasProfile()));
        check.setEnabled(up && !busy && !controller.isChecking());
        forget.setEnabled(idle && controller.hasProfile());
        access.setText("Filtro DNS: " + controller.serverAddress() + "\nServidor: " + controller.endpoint());
        // The list is rebuilt from `history()` at each render; when it is empty, one placeholder
        // line is shown instead.
        events.removeAllViews();
        for (TunnelController.Event event : controller.history()) {
            events.addView(text(View.NO_ID, time("dd/MM HH:mm", event.time()) + "  " + event.text()));
        }
        if (events.getChildCount() == 0) events.addView(text(View.NO_ID, "Todavía no hay actividad."));
    }

    private static String time(String pattern, long millis) {
        // Formats in the default locale and time zone; a new formatter is made for each call.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private TextView text(int id, String value) {
        TextView view = new TextView(this);
        // `View.NO_ID` is passed for views that nothing looks up by id.
        view.setId(id);
        view.setText(value);
        view.setPadding(0, 12, 0, 12);
        return view;
    }

    private Button button(int id, String label, View.OnClickListener click) {
        Button view = new Button(this);
        view.setId(id);
        view.setText(label);
        view.setOnClickListener(click);
        return view;
    }

    private LinearLayout page(View... children) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        for (View child : children) page.addView(child);
        return page;
    }
}
