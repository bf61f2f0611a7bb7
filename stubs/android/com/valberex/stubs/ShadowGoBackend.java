/*
 * Stand-in for the phone's VPN device: a Robolectric shadow of WireGuard's GoBackend, whose
 * constructor loads a native Go library that no desktop JVM can load. The tunnel's state is kept
 * in memory and each change is reported to the tunnel, as the library does; getStatistics stays
 * the library's own.
 */
package com.valberex.stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    private volatile Tunnel.State state = Tunnel.State.DOWN;

    @Implementation protected void __constructor__(Context context) {}

    @Implementation protected Tunnel.State getState(Tunnel tunnel) {
        return state;
    }

    @Implementation protected Tunnel.State setState(Tunnel tunnel, Tunnel.State wanted, Config config) {
        state = wanted;
        tunnel.onStateChange(state);
        return state;
    }

    /** The system ends the VPN: the tunnel is down, and only a later getState tells. */
    public void drop() {
        state = Tunnel.State.DOWN;
    }
}
