#!/usr/bin/env bash
# Unpacks the support library AARs (copied by Maven to target/aars) onto the class path and makes
# the R classes and the resource table with Debian's aapt: one R for the app, one for the gallery
# module and one for each library package.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
packages=com.veldalin.gallery
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$target/classes" && jar xf "$dir/classes.jar")
        fi
    fi
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ -n "$pkg" ] && [ -d "$dir/res" ]; then
        packages="$packages:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "${MANIFEST:-$base/src/main/AndroidManifest.xml}" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"
