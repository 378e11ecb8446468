#!/bin/bash
# Unzips the AARs that maven-dependency-plugin copied into target/aars (Maven puts no AAR on a class path),
# then makes R with Debian's aapt from src/main/res and each AAR's res (the app's res first),
# and writes Robolectric's test_config.properties.
set -euo pipefail
base="$1"
target="$base/target"
fwres=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

explode() { # aar, classes folder
    local dir="$target/aars/x/$(basename "$1" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    true
}

res_args=(-S "$base/src/main/res")
packages=(com.cydalin.common)
for aar in "$target"/aars/main/*.aar; do
    explode "$aar" "$target/classes"
    dir="$target/aars/x/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || explode "$aar" "$target/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | paste -sd:)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -I "$fwres" -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" "${assets[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.cydalin.vlogit
PROPS
