#!/usr/bin/env bash
# Called by the build (generate-sources): puts the AARs' classes on the class path through
# target/classes, makes R and the resources apk with Debian's aapt, and tells Robolectric where
# they are. Usage: aapt.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=()
packages=()
for file in "$target"/aar-files/*.aar; do
    aar=$target/aars/$(basename "$file" .aar)
    mkdir -p "$aar"
    unzip -qo "$file" -d "$aar"
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/classes"
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lanralio.apps.spectre
PROPS
