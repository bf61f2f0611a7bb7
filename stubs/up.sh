#!/usr/bin/env bash
# Brings the stand-ins up, as root: the DNS filter at 169.254.53.2 in the network namespace
# "nblock", reached over a veth pair from 169.254.53.1, and the activation service on this
# machine's port 443 with a self-signed certificate for activation.example, made here. A stand-in
# that is already up is left as it is.
set -eu
cd "$(dirname "$0")"
mkdir -p run
if ! ip netns list | grep -q '^nblock\b'; then
    ip netns add nblock
    ip link add nblock0 type veth peer name nblock1 netns nblock
    ip addr add 169.254.53.1/30 dev nblock0
    ip link set nblock0 up
    ip -n nblock addr add 169.254.53.2/30 dev nblock1
    ip -n nblock link set nblock1 up
fi
if [ -z "$(ip netns pids nblock)" ]; then
    ip netns exec nblock java server/DnsFilter.java 169.254.53.2 server/blocklist.txt server/records.txt >run/dns.log 2>&1 &
fi
if [ ! -f run/trust.p12 ]; then
    # A new certificate: an activation service still up has the old one.
    pkill -f server/ActivationServer.java || true
    rm -f run/server.p12
    keytool -genkeypair -keystore run/server.p12 -storepass nblock-stub -alias activation -keyalg EC \
        -dname CN=activation.example -ext SAN=dns:activation.example -validity 3650 2>/dev/null
    keytool -exportcert -rfc -keystore run/server.p12 -storepass nblock-stub -alias activation -file run/activation.pem
    keytool -importcert -noprompt -keystore run/trust.p12 -storepass nblock-stub -alias activation -file run/activation.pem
fi
if [ -z "$(ss -Hltn 'sport = :443')" ]; then
    java server/ActivationServer.java run/server.p12 nblock-stub server/codes.txt 169.254.53.2 \
        activation.example:51820 >run/activation.log 2>&1 &
fi
for _ in $(seq 100); do
    if [ -n "$(ss -Hltn 'sport = :443')" ] && [ -n "$(ip netns exec nblock ss -Hlun 'sport = :53')" ]; then exit 0; fi
    sleep 0.3
done
echo "The stand-ins did not come up: see stubs/run/*.log" >&2
exit 1
