#!/usr/bin/env bash
# Unpacks the support library's AARs onto the class path and makes R with Debian's aapt.
# Argument: the framework-res.apk that aapt links against.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=""
PKGS=""
for a in $T/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"
    mkdir -p "$d"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
    if [ -d "$d/res" ]; then
        RES="$RES -S $d/res"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -A src/main/assets --auto-add-overlay --extra-packages "${PKGS#:}" -I "$1" -F $T/resources.ap_
