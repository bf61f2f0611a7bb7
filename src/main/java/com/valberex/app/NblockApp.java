/*
 * Creates the one `TunnelController` when the process starts and hands it out to components such
 * as `ProtectionService`.
 */
package com.valberex.app;

import android.app.Application;

public final class NblockApp extends Application {
    private TunnelController controller;

    @Override public void onCreate() {
        super.onCreate();
        controller = new TunnelController(this);
    }

    public TunnelController controller() {
        return controller;
    }
}
