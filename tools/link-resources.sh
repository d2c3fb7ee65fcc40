#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied, puts the classes of every unpacked AAR on the
# class path (target/classes), links src/main/res with every AAR's res through Debian's aapt2 into
# R classes and the resource APK, and writes the config Robolectric reads to find them.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aars
out=target/classes
gen=target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out" "$gen" target/test-classes/com/android/tools

for aar in target/aar-files/*.aar; do
    dir="$aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
done

# aapt2 compiles each res folder once; linking takes the libraries first and the app last, so
# that the app's values win.
flat=target/flat
mkdir -p "$flat"
inputs=()
packages=(com.evvavel.sdk)
for dir in "$aars"/*/; do
    name=$(basename "$dir")
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -d "$dir"res ] && [ -n "$(ls -A "$dir"res)" ]; then
        if [ ! -f "$flat/$name.zip" ] || [ "$dir" -nt "$flat/$name.zip" ]; then
            aapt2 compile --dir "${dir}res" -o "$flat/$name.zip"
        fi
        inputs+=(-R "$flat/$name.zip")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)
        [ -n "$package" ] && packages+=("$package")
    fi
done
rm -f "$flat/app.zip"
aapt2 compile --dir src/main/res -o "$flat/app.zip"
inputs+=(-R "$flat/app.zip")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

aapt2 link --auto-add-overlay --no-version-vectors --warn-manifest-validation -I "$framework" \
    --manifest src/main/AndroidManifest.xml -A src/main/assets "${inputs[@]}" \
    --java "$gen" --custom-package com.evvavel --extra-packages "$extra" \
    -o target/resources.ap_

root=$(pwd)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/target/resources.ap_
android_custom_package=com.evvavel
PROPS
