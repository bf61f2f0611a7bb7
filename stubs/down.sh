#!/usr/bin/env bash
# Takes the stand-ins down, with the DNS filter's network namespace and its veth pair.
pkill -f server/ActivationServer.java
ip netns pids nblock 2>/dev/null | xargs -r kill
while pgrep -f 'server/(ActivationServer|DnsFilter).java' >/dev/null; do sleep 0.1; done
ip link del nblock0 2>/dev/null
ip netns del nblock 2>/dev/null
exit 0
