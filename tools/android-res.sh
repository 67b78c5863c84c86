#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the build's
# classpath, and runs Debian's aapt once to make R and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/unpacked" "$t/generated-sources/aapt"
mkdir -p "$t/aar/unpacked" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"
res_args=() packages=()
for scope in main test; do
    for aar in "$t"/aar/"$scope"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$t/aar/unpacked/$name"
        [ -d "$dir" ] && continue
        mkdir -p "$dir" && (cd "$dir" && unzip -qo "$OLDPWD/$aar")
        out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
        [ -f "$dir/classes.jar" ] && (cd "$out" && unzip -qo "$OLDPWD/$dir/classes.jar")
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ]; then
            find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages+=("$pkg")
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --custom-package com.jaltato.oupaicar \
    --extra-packages "$extra" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.ap_
android_custom_package=com.jaltato.oupaicar
PROPS
