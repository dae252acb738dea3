#!/bin/sh
# Starts the stand-in servers (standin.py: sign-in, push, community gateway, and the site
# controller over MQTT) beside Debian's mosquitto on 127.0.0.1: MQTT 1883, MQTT over TLS 8883,
# HTTP and HTTPS on one port (STANDIN_PORT, 19080). "start.sh stop" stops what it started;
# starting again restarts them. Arguments go to standin.py (e.g. --also-port 443).
# A self-signed certificate for 127.0.0.1 and a Java trust store holding it are made once in
# STANDIN_DIR; the app reaches the stand-ins with the settings printed at the end.
set -e
DIR=${STANDIN_DIR:-/tmp/belnorix-standin}
PORT=${STANDIN_PORT:-19080}
HERE=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$DIR"

# Stops what an earlier start began, so each start begins with state.json afresh.
for p in standin mosquitto; do
    [ -f "$DIR/$p.pid" ] || continue
    pid=$(cat "$DIR/$p.pid"); kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    rm -f "$DIR/$p.pid"
done
[ "$1" != stop ] || exit 0

if [ ! -f "$DIR/truststore.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=127.0.0.1 \
        -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" \
        -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
    cat "$DIR/cert.pem" "$DIR/key.pem" > "$DIR/standin.pem"
    keytool -importcert -noprompt -alias standin -file "$DIR/cert.pem" -storetype PKCS12 \
        -keystore "$DIR/truststore.p12" -storepass changeit >/dev/null
fi

cat > "$DIR/mosquitto.conf" <<EOF
pid_file $DIR/mosquitto.pid
user $(id -un)
persistence false
allow_anonymous true
listener 1883 127.0.0.1
listener 8883 127.0.0.1
certfile $DIR/cert.pem
keyfile $DIR/key.pem
EOF
mosquitto -d -c "$DIR/mosquitto.conf"

wait_port() {
    i=0
    until /usr/bin/python3 -c "import socket; socket.create_connection(('127.0.0.1', $1), 1)" 2>/dev/null; do
        i=$((i + 1)); [ $i -lt 50 ] || { echo "port $1 not up" >&2; exit 1; }; sleep 0.2
    done
}
wait_port 1883
/usr/bin/python3 "$HERE/standin.py" --port "$PORT" --cert "$DIR/standin.pem" "$@" > "$DIR/standin.log" 2>&1 &
echo $! > "$DIR/standin.pid"
wait_port "$PORT"

echo "stand-ins up; log in $DIR/standin.log. Java settings:"
echo "-Dbelnorix.host.web=127.0.0.1:$PORT -Dbelnorix.host=127.0.0.1 -Djavax.net.ssl.trustStore=$DIR/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
