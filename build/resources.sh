#!/usr/bin/env bash
# Runs from Maven's generate-sources phase: unpacks the AARs that maven-dependency-plugin copied under
# TARGET/aar, puts their classes where javac (TARGET/classes) and surefire (TARGET/test-classes) read them,
# then links the app's, Capacitor's and the AARs' resources with Debian's aapt into TARGET/resources.ap_.
# aapt writes R for Capacitor and each AAR package; the app's own R.java is hand-written and
# src/main/res/values/public.xml keeps its ids.
# Usage: resources.sh TARGET CAPACITOR_SRC_MAIN
set -euo pipefail
target=$1
capacitor=$2
project=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
unpack() { # AAR CLASSES_DIR
    local name dir
    name=$(basename "$1" .aar)
    dir=$work/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
        done
        # Debian's aapt predates the <id name="x"/> form of values files.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    fi
}

for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
    dir=$work/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# AARs that only the tests bring (androidx.test's monitor, espresso's idling resource)
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

# The supplement of framework attributes that Debian's framework-res.apk lacks
aapt package -f -x -M "$project/build/framework-attrs/AndroidManifest.xml" \
    -S "$project/build/framework-attrs/res" -F "$target/framework-attrs.apk"

# Assets: the app's own and Capacitor's native-bridge.js
rm -rf "$target/assets"
mkdir -p "$target/assets"
cp -r "$capacitor/assets/." "$project/src/main/assets/." "$target/assets/"

extra=$(printf '%s\n' "${packages[@]}" com.getcapacitor.android | sort -u | paste -sd: -)
# The warnings of the supplement's overlap with framework-res.apk are expected and left out.
if ! aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" -S "$capacitor/res" "${res_args[@]}" \
    -I "$framework" -I "$target/framework-attrs.apk" \
    -A "$target/assets" \
    -J "$target/generated-sources/r" \
    --custom-package com.getcapacitor.android --extra-packages "$extra" \
    -F "$target/resources.ap_" 2>"$target/aapt.log"; then
    cat "$target/aapt.log" >&2
    exit 1
fi
grep -v 'inconsistent\|beyond type entryCount' "$target/aapt.log" >&2 || true
