#!/usr/bin/env bash
# Starts a stand-in from the compiled test classes: `stubs/run.sh gateway [java args]` (the gateway stand-in,
# GatewayStub) or `stubs/run.sh vpn [java args]` (the VPN client stand-in, VpnClientStub). Extra arguments go to
# java before the class name when they start with "-", after it otherwise,
# e.g. stubs/run.sh gateway -Dgateway.tokens=abc,def -Dgateway.port=8443
set -euo pipefail
cd "$(dirname "$0")/.."
case "${1:-}" in
	gateway) main=GatewayStub ;;
	vpn) main=VpnClientStub ;;
	*) echo "usage: $0 gateway|vpn [java options]" >&2; exit 2 ;;
esac
shift
if [ ! -f "target/test-classes/$main.class" ]; then
	mvn -B -q test-compile
fi
if [ ! -s target/cp.txt ]; then
	mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
fi
opts=(); args=()
for a in "$@"; do
	case "$a" in -*) opts+=("$a") ;; *) args+=("$a") ;; esac
done
exec java "${opts[@]}" -cp "target/classes:target/test-classes:$(cat target/cp.txt)" "$main" "${args[@]}"
