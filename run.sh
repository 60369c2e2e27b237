#!/usr/bin/env bash
# Runs a program in Robolectric, its host here, building first when the build's output is missing.
#   ./run.sh player   the NorvoVia player example (src/run/java/xyz/doikki/norvovia/example/PlayerExample.kt)
set -euo pipefail
cd "$(dirname "$0")"
# Surefire's argLine in pom.xml.
JVM_OPTS=(-Drobolectric.usePreinstrumentedJars=false -Xmx2g -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote
    --add-opens java.base/java.io=ALL-UNNAMED)
case "${1:-app}" in
    player)
        [ -f target/run.classpath ] && [ -f target/test-classes/xyz/doikki/norvovia/example/PlayerExampleKt.class ] ||
            ./build.sh -q -DskipTests
        exec java "${JVM_OPTS[@]}" -cp "target/test-classes:target/classes:$(cat target/run.classpath)" \
            xyz.doikki.norvovia.example.PlayerExampleKt
        ;;
esac
