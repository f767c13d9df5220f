#!/usr/bin/env bash
# Called by Maven in generate-sources: Maven puts no AAR's classes on a class path, so this unpacks
# the classes.jar of each AAR that the dependency plugin copied (main ones into classes/, test-only
# ones into test-classes/), then runs aapt for R and the resource apk, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
out=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1 = aar, $2 = destination folder
    local tmp
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$1" classes.jar && mkdir -p "$2" && cd "$2" && jar xf "$tmp/classes.jar")
    rm -rf "$tmp" "$2/META-INF"
}

if [ ! -f "$out/aars/unpacked" ]; then
    for aar in "$out"/aars/test/*.aar; do
        if [ -f "$out/aars/main/$(basename "$aar")" ]; then
            unpack "$aar" "$out/classes"
        else
            unpack "$aar" "$out/test-classes"
        fi
    done
    touch "$out/aars/unpacked"
fi

# The host app under Robolectric is the example game: its <application> entries are merged into the
# SDK's manifest, as an app build's manifest merger does.
merged="$out/merged/AndroidManifest.xml"
mkdir -p "$out/merged" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
awk -v game="$root/examples/game/AndroidManifest.xml" '
    /<\/application>/ {
        while ((getline line < game) > 0) {
            if (line ~ /<\/application>/) inside = 0
            if (inside) print line
            if (line ~ /<application/) inside = 1
        }
    }
    { print }' "$root/src/main/AndroidManifest.xml" > "$merged"
aapt package -f -m -J "$out/generated-sources/r" -M "$merged" \
    -S "$root/src/main/res" -A "$root/examples/game/assets" -I "$framework" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$merged
android_merged_resources=$root/src/main/res
android_merged_assets=$root/examples/game/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.umeng.sdk
PROPS
