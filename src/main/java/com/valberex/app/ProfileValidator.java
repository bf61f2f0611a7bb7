package com.valberex.app;

import com.wireguard.config.Config;
import com.wireguard.config.InetNetwork;
import com.wireguard.config.Peer;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetAddress;

public final class ProfileValidator {
    private ProfileValidator() {}

    public static Config parse(String profile) throws Exception {
        if (profile == null || profile.length() > 16 * 1024 || profile.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("El archivo de acceso no es válido.");
        }
        Config config = Config.parse(new BufferedReader(new StringReader(profile)));
        if (config.getPeers().size() != 1
                || config.getInterface().getDnsServers().size() != 1
                || config.getInterface().getAddresses().size() != 1) {
            throw new IllegalArgumentException("Nblock necesita un acceso individual de solo DNS.");
        }
        if (!config.getInterface().getIncludedApplications().isEmpty()
                || !config.getInterface().getExcludedApplications().isEmpty()) {
            throw new IllegalArgumentException("Nblock necesita un acceso individual de solo DNS.");
        }
        InetAddress dns = config.getInterface().getDnsServers().iterator().next();
        if (dns.getAddress().length != 4 || dns.isAnyLocalAddress()
                || dns.isLoopbackAddress() || dns.isMulticastAddress()) {
            throw new IllegalArgumentException("La dirección del filtro no es válida.");
        }
        Peer peer = config.getPeers().get(0);
        if (!peer.getEndpoint().isPresent() || peer.getAllowedIps().size() != 1) {
            throw new IllegalArgumentException("El acceso no contiene un servidor válido.");
        }
        InetNetwork route = peer.getAllowedIps().iterator().next();
        if (route.getMask() != 32 || !route.getAddress().equals(dns)) {
            throw new IllegalArgumentException(
                "Este acceso cambia la ruta de navegación. Usa un perfil de solo DNS.");
        }
        return config;
    }
}
