#!/usr/bin/env bash
# Starts the local stand-in for the Tallavo servers (api.tallavo.example, production.tallavo.example,
# api.vendor.example): compiles stubs/server/*.java, makes a self-signed certificate (keystore + truststore),
# writes a hosts file for -Djdk.net.hosts.file, starts the HTTPS server in the background and waits until
# it answers. Nothing it makes is committed: everything goes to target/stub-server (or $STUB_OUT).
# SMS verification codes are printed to $OUT/server.log.
#   STUB_PORT (default 443, the app's URLs carry no port), STUB_BIND (default 127.0.0.1), STUB_PASS (store password)
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
OUT="${STUB_OUT:-$ROOT/target/stub-server}"
PORT="${STUB_PORT:-443}"
BIND="${STUB_BIND:-127.0.0.1}"
PASS="${STUB_PASS:-changeit}"
HOSTS_NAMES="api.tallavo.example production.tallavo.example api.vendor.example production.vendor.example mq.example"
mkdir -p "$OUT/classes"

# (1) compile
javac -d "$OUT/classes" "$HERE"/*.java

# (2) certificate: one self-signed key pair whose SAN covers every host name; the truststore holds its certificate
if [ ! -f "$OUT/server.p12" ]; then
  SAN="$(for h in $HOSTS_NAMES; do printf 'dns:%s,' "$h"; done)dns:localhost"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 825 \
    -dname "CN=api.tallavo.example, O=Tallavo local stub" -ext "SAN=$SAN" \
    -keystore "$OUT/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
  keytool -exportcert -rfc -alias stub -keystore "$OUT/server.p12" -storepass "$PASS" -file "$OUT/server.crt" >/dev/null 2>&1
  rm -f "$OUT/truststore.p12"
  keytool -importcert -noprompt -alias stub -file "$OUT/server.crt" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi

# (3) hosts file for the app's JVM (with jdk.net.hosts.file the JVM resolves names only from this file)
{ echo "127.0.0.1 localhost"; echo "$BIND $HOSTS_NAMES"; } > "$OUT/hosts"

# (4) start in the background (a server this script started earlier is stopped first) and wait for an answer
if [ -f "$OUT/server.pid" ] && kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then
  kill "$(cat "$OUT/server.pid")"; sleep 1
fi
nohup java -cp "$OUT/classes" -Dstub.keystore="$OUT/server.p12" -Dstub.storepass="$PASS" \
  -Dstub.drugs="$HERE/drugs.json" -Dstub.port="$PORT" -Dstub.bind="$BIND" StubServer > "$OUT/server.log" 2>&1 &
echo $! > "$OUT/server.pid"
for _ in $(seq 1 60); do
  if curl -s -o /dev/null --cacert "$OUT/server.crt" --resolve "api.vendor.example:$PORT:$BIND" \
      "https://api.vendor.example:$PORT/v1/auth/eula/patient" && kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then
    OPTS="-Djdk.net.hosts.file=$OUT/hosts -Djavax.net.ssl.trustStore=$OUT/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12"
    echo "$OPTS" > "$OUT/jvm-options.txt"
    echo "stub server running (pid $(cat "$OUT/server.pid")), log: $OUT/server.log (SMS codes are printed there)"
    echo "JVM options for the app:"
    echo "$OPTS"
    exit 0
  fi
  if ! kill -0 "$(cat "$OUT/server.pid")" 2>/dev/null; then cat "$OUT/server.log" >&2; exit 1; fi
  sleep 0.5
done
echo "stub server did not answer; see $OUT/server.log" >&2
exit 1
