/*
 * Foreground service that keeps the tunnel running through the shared `TunnelController` and shows
 * an ongoing status notification. Every start command posts the notification first, then connects,
 * or for the STOP action disconnects and stops itself once that finishes. A controller observer
 * re-posts the notification on each change and is removed in `onDestroy`.
 */
package com.valberex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class ProtectionService extends Service {
    public static final String STOP = "com.valberex.app.STOP";
    private static final String CHANNEL = "nblock.protection";
    private static final int NOTIFICATION = 41;

    private TunnelController controller;
    /**
     * One method reference is kept in a field so that `observe` and `remove` receive the same
     * instance.
     */
    private final TunnelController.Listener observer = this::update;

    public static void start(Context context) {
        context.startForegroundService(new Intent(context, ProtectionService.class));
    }

    @Override public void onCreate() {
        super.onCreate();
        controller = ((NblockApp) getApplication()).controller();
        NotificationChannel channel = new NotificationChannel(
            CHANNEL, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Estado de la conexión cifrada de Nblock");
        getSystemService(NotificationManager.class).createNotificationChannel(channel);
        controller.observe(observer);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every command, including STOP, because a service started with
        // `startForegroundService` must call `startForeground` promptly.
        startForeground(NOTIFICATION, notification());
        if (intent != null && STOP.equals(intent.getAction())) {
            // Detiene el servicio cuando termina la desconexión.
            controller.disconnect(this::stopSelf);
            // STOP returns NOT_STICKY so the system does not recreate the service. Connect returns
            // STICKY, and a recreated service then gets a null intent and connects again.
            return START_NOT_STICKY;
        }
        controller.connect();
        return START_STICKY;
    }

    private Notification notification() {
        // The different request codes (0 and 1) keep the two PendingIntents separate.
        // FLAG_IMMUTABLE stops other apps from changing them.
        PendingIntent open = PendingIntent.getActivity(
            this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent off = PendingIntent.getService(
            this, 1, new Intent(this, ProtectionService.class).setAction(STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        DnsProbe.Result diagnosis = controller.diagnosis();
        // While the tunnel is down the text says it is preparing. Once it is up, the text claims a
        // verified filter only if the last diagnosis was both reachable and blocking.
        String text = !controller.isUp()
            ? "Preparando conexión…"
            : diagnosis != null && diagnosis.reachable() && diagnosis.blocking()
                ? "Filtro comprobado. Tu IP de navegación se conserva."
                : "Túnel conectado. Revisa el diagnóstico en la app.";
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Nblock")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(new Notification.Action.Builder(
                null, "Desactivar", off).build())
            .build();
    }

    private void update() {
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
    }

    @Override public void onDestroy() {
        controller.remove(observer);
        // The empty callback is used because the service is already being destroyed and has
        // nothing left to stop.
        if (controller.isUp()) controller.disconnect(() -> {});
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is controlled only through start intents.
        return null;
    }
}
