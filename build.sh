#!/usr/bin/env bash
# Builds the app and runs its tests from a clean checkout: installs Debian's aapt and the framework resources
# it links against when they are missing, then runs Maven (extra arguments go to Maven).
set -euo pipefail
cd "$(dirname "$0")"
missing=()
command -v aapt >/dev/null 2>&1 || missing+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi
exec mvn -B verify "$@"
