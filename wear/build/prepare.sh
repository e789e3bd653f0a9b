#!/usr/bin/env bash
# The watch app's counterpart of the root build/prepare.sh: unpacks the AARs Maven copied into
# target/aars-all (classes into target/classes, test-scope ones into target/test-classes), runs aapt over the watch's and the AARs' resources (R package com.garlano.itunerwear,
# APK package com.garlano.mytunernews, the application id) and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=$base/target
app_id=com.garlano.mytunernews
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/unpacked"

res_args=()
packages=
for aar in "$t"/aars-all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    fi
    dest=$t/classes
    [ -f "$t/aars/$name.aar" ] || dest=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
    [ -f "$t/aars/$name.aar" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages=$packages${packages:+:}$pkg
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" \
    --rename-manifest-package "$app_id" \
    ${packages:+--extra-packages "$packages"}

# The merged manifest carries the application id, as the APK's does.
sed "s/package=\"com.garlano.itunerwear\"/package=\"$app_id\"/" src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$t/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.garlano.itunerwear
PROPS
