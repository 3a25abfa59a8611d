#!/usr/bin/env bash
# Stands in for the app's message broker (amqps://app-user:RABBITMQ_PASSWORD@mq.example:5671/tallavo in
# TCLRabbitMqClient.kt): installs Debian's rabbitmq-server, gives it a TLS listener on 5671 with the stub
# server's self-signed certificate (SAN includes mq.example; made by start.sh), and creates the vhost
# "tallavo" and the user app-user / RABBITMQ_PASSWORD with full rights on it.
# The app's JVM reaches it with the options start.sh prints (hosts file maps mq.example to 127.0.0.1,
# truststore holds the certificate). Needs root (apt-get, /etc/rabbitmq).
set -euo pipefail
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
OUT="${STUB_OUT:-$ROOT/target/stub-server}"
PASS="${STUB_PASS:-changeit}"
MQ_USER="app-user"
MQ_PASSWORD="RABBITMQ_PASSWORD"
MQ_VHOST="tallavo"
[ -f "$OUT/server.p12" ] || { echo "run $HERE/start.sh first (it makes $OUT/server.p12)" >&2; exit 1; }

command -v rabbitmq-server >/dev/null || { apt-get update; DEBIAN_FRONTEND=noninteractive apt-get install -y rabbitmq-server; }

# PEM copies of the stub certificate and key for the broker (self-signed, so it is its own CA)
TLS=/etc/rabbitmq/tls
mkdir -p "$TLS"
openssl pkcs12 -in "$OUT/server.p12" -passin "pass:$PASS" -nokeys -out "$TLS/cert.pem"
openssl pkcs12 -in "$OUT/server.p12" -passin "pass:$PASS" -nocerts -nodes -out "$TLS/key.pem"
cp "$TLS/cert.pem" "$TLS/ca.pem"
chown -R rabbitmq:rabbitmq "$TLS"
chmod 600 "$TLS/key.pem"

cat > /etc/rabbitmq/rabbitmq.conf <<CONF
listeners.tcp.default = 5672
listeners.ssl.default = 5671
ssl_options.cacertfile = $TLS/ca.pem
ssl_options.certfile = $TLS/cert.pem
ssl_options.keyfile = $TLS/key.pem
ssl_options.verify = verify_none
ssl_options.fail_if_no_peer_cert = false
CONF

# (re)start: through the init script when there is one, else as a detached node
if rabbitmqctl status >/dev/null 2>&1; then rabbitmqctl stop >/dev/null 2>&1 || true; sleep 2; fi
service rabbitmq-server start >/dev/null 2>&1 || su rabbitmq -s /bin/sh -c "rabbitmq-server -detached"
rabbitmqctl await_startup >/dev/null

rabbitmqctl list_vhosts --quiet | grep -qx "$MQ_VHOST" || rabbitmqctl add_vhost "$MQ_VHOST"
if rabbitmqctl list_users --quiet | cut -f1 | grep -qx "$MQ_USER"; then
  rabbitmqctl change_password "$MQ_USER" "$MQ_PASSWORD"
else
  rabbitmqctl add_user "$MQ_USER" "$MQ_PASSWORD"
fi
rabbitmqctl set_permissions -p "$MQ_VHOST" "$MQ_USER" ".*" ".*" ".*"
rabbitmq-diagnostics -q listeners
echo "RabbitMQ ready: amqps://$MQ_USER:$MQ_PASSWORD@mq.example:5671/$MQ_VHOST (TLS certificate from $OUT/server.crt)"
