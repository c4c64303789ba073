#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): puts the classes of the unpacked AARs
# on the class path and has Debian's aapt make R for the app and every library, plus the resource
# APK that Robolectric loads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for file in "$target"/aar/*.aar; do
    name="$(basename "$file" .aar)"
    aar="$target/aar/$name"
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        # androidx.test:monitor is needed by Robolectric only
        if [ "$name" = "monitor" ]; then dest="$target/test-classes"; else dest="$target/classes"; fi
        unzip -qo "$aar/classes.jar" -d "$dest"
    fi
    [ "$name" = "monitor" ] && continue
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    --custom-package net.quamefen.selfiego.plugin \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
