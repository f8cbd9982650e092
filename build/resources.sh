#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars: their classes go to <target>/classes and their
# res/ to aapt, which writes R for the app and every library package and the resource APK that
# Robolectric reads. Usage: bash build/resources.sh <target>
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
unpacked=$target/aars-unpacked
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    # The app's own Ac3Util and its nested classes stand in for ExoPlayer's.
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" \
        -x 'com/google/android/exoplayer2/audio/Ac3Util*.class' >/dev/null 2>&1
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done

# Test-only AARs (androidx.test) give their classes to the tests alone.
for aar in "$target"/test-aars/*.aar; do
    [ -f "$target/aars/$(basename "$aar")" ] && continue
    dir=$unpacked/test-$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.applock.bloquearaplicaciones
PROPS
