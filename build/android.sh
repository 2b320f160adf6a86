#!/bin/bash
# Puts the AndroidX/Volley AARs' classes on the class path and builds R and the resource APK with
# Debian's aapt (Maven has no AAR support). Run by the pom in generate-sources, from the project dir.
set -e
FRAMEWORK_RES="$1"
T=target
rm -rf "$T/aar-res" && mkdir -p "$T/aar-res" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES_ARGS=() PACKAGES=()
for aar in "$T"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    out="$T/classes"
    [ -f "$T/aars/main/$name.aar" ] || out="$T/test-classes"
    dir="$T/aar-res/$name"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
    done
    if [ "$out" = "$T/classes" ]; then
        [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
    -A src/main/assets -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.norvotia.letspeakenglish
PROPS
