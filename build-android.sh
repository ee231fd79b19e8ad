#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, called by pom.xml in generate-sources:
# puts each AAR's classes.jar on the class path (test-only AARs on the test class path), has
# Debian's aapt make R.java for the app and every support library and the resource apk that
# Robolectric loads, and writes the test config that points Robolectric at them.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")" && pwd)
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=(-S "$top/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name/
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    case "$name" in androidx.test.*) dest=$target/test-classes ;; *) dest=$target/classes ;; esac
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && (cd "$dest" && jar xf "$jar" && rm -rf META-INF)
    done
    [ "$dest" = "$target/classes" ] || continue
    [ -d "$dir"res ] && res+=(-S "$dir"res)
    [ -s "$dir"R.txt ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    --custom-package dratanix.com.applisend \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
EOF
