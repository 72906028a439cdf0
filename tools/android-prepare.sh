#!/usr/bin/env bash
# Build step (generate-sources): what Android's Gradle plugin would do for this app.
# - unpacks the AAR dependencies: their classes into target/classes (test-only AARs into
#   target/test-classes), their res/ handed to aapt;
# - makes R.java for the app and for each library package with Debian's aapt;
# - builds the native stand-ins in stubs/native with gcc;
# - tells Robolectric where the manifest and the compiled resources are.
set -euo pipefail
target=$1
java_home=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt" \
    "$target/native"
res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    classes=$target/test-classes
    [ -e "$target/aar/main/$name.aar" ] && classes=$target/classes
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$classes"
        rm -rf "$classes/META-INF"
    fi
    if [ -e "$target/aar/main/$name.aar" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/aapt" -F "$target/resources.ap_" \
    --extra-packages "$extra"

include=(-I"$java_home/include" -I"$java_home/include/linux")
for src in "$base"/stubs/native/*.c; do
    lib=$(basename "$src" .c)
    gcc -shared -fPIC -O2 "${include[@]}" "$src" -o "$target/native/lib$lib.so"
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elneren.inspect
EOF
