#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin at generate-sources):
# unpacks the resolved AARs' classes into target/classes (test-only AARs into target/test-classes),
# runs Debian's aapt once to make R for the app and every library package plus the resource
# package Robolectric loads, and writes Robolectric's test_config.properties.
# Arguments: minSdk targetSdk.
set -euo pipefail
cd "$(dirname "$0")/.."
min_sdk=$1
target_sdk=$2
target=$PWD/target
aars=$target/aars
mkdir -p "$aars" "$target/classes" "$target/test-classes/com/android/tools"

unpack() { # aar, classes folder
    local dir=$aars/$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -qn "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    fi
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qn "$jar" -d "$2" -x 'META-INF/*'
    done
    echo "$dir"
}

runtime=$(tr ':' '\n' < "$target/aars-runtime.txt" | grep -v '^$' || true)
res_args=()
packages=()
for aar in $runtime; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
for aar in $(tr ':' '\n' < "$target/aars-test.txt" | grep -v '^$' || true); do
    if ! grep -qxF "$aar" <<< "$runtime"; then
        unpack "$aar" "$target/test-classes" > /dev/null
    fi
done

# aapt runs again only when the manifest, the resources or the AAR list changed.
stamp=$( (cat src/main/AndroidManifest.xml "$target/aars-runtime.txt"; find src/main/res -type f -print0 | sort -z | xargs -0 sha1sum) | sha1sum | cut -d' ' -f1)
if [ "$(cat "$target/aapt.stamp" 2>/dev/null)" != "$stamp" ] || [ ! -f "$target/resources.ap_" ]; then
    rm -rf "$target/generated-sources/r"
    mkdir -p "$target/generated-sources/r"
    extra=$(IFS=:; echo "${packages[*]}")
    aapt package -f -m --auto-add-overlay --no-version-vectors \
        --min-sdk-version "$min_sdk" --target-sdk-version "$target_sdk" \
        -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
        -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
        -J "$target/generated-sources/r" -F "$target/resources.ap_"
    echo "$stamp" > "$target/aapt.stamp"
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dorsalix.dorsalix
EOF
