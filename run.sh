#!/usr/bin/env bash
# Starts a program in Robolectric, its host here, building first when the build's output is missing.
#   ./run.sh (or ./run.sh app)   the app: starts the backend stand-in (stubs/backend) on a free loopback port and
#                                boots the app, following the steps read from standard input; PNGs of each step
#                                go to target/run/
#   ./run.sh player              the NorvoVia player example (src/run/java/xyz/doikki/norvovia/example/PlayerExample.kt)
set -euo pipefail
cd "$(dirname "$0")"
[ -f target/run.classpath ] && [ -f target/test-classes/com/norvovia/run/AppRun.class ] &&
    [ -f target/test-classes/xyz/doikki/norvovia/example/PlayerExampleKt.class ] &&
    [ -f target/classes/backend/BackendKt.class ] || ./build.sh -q -DskipTests </dev/null
cp="target/test-classes:target/classes:$(cat target/run.classpath)"
# surefire's argLine, as the tests run.
argline=$(sed -n 's:.*<argLine>\(.*\)</argLine>.*:\1:p' pom.xml)
case "${1:-app}" in
app)
    out=target/run
    mkdir -p "$out"
    rm -f "$out"/*.png "$out/backend.ports"
    # The backend's own certificate for the TLS request, and a trust store holding it for the app.
    if [ ! -f "$out/trust.p12" ]; then
        keytool -genkeypair -alias backend -keyalg RSA -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 -validity 3650 \
            -keystore "$out/backend.p12" -storetype PKCS12 -storepass backend >/dev/null 2>&1
        keytool -exportcert -alias backend -keystore "$out/backend.p12" -storepass backend -file "$out/backend.cer" >/dev/null 2>&1
        keytool -importcert -noprompt -alias backend -file "$out/backend.cer" \
            -keystore "$out/trust.p12" -storetype PKCS12 -storepass backend >/dev/null 2>&1
    fi
    java -Djavax.net.ssl.keyStore="$out/backend.p12" -Djavax.net.ssl.keyStorePassword=backend \
        -cp "$cp" backend.BackendKt stubs/backend/data.json "$out/backend.ports" &
    backend=$!
    trap 'kill $backend 2>/dev/null || true' EXIT
    while [ ! -s "$out/backend.ports" ]; do
        kill -0 $backend 2>/dev/null || { echo "the backend stand-in did not start" >&2; exit 1; }
        sleep 0.2
    done
    read -r http https < "$out/backend.ports"
    # shellcheck disable=SC2086
    java $argline -Dlib_base.network.host="http://127.0.0.1:$http" -Dlib_base.network.tls.host="https://127.0.0.1:$https" \
        -Djavax.net.ssl.trustStore="$out/trust.p12" -Djavax.net.ssl.trustStorePassword=backend -Drun.out="$out" \
        -cp "$cp" com.norvovia.run.AppRunKt
    ;;
player)
    # shellcheck disable=SC2086
    exec java $argline -cp "$cp" xyz.doikki.norvovia.example.PlayerExampleKt
    ;;
esac
