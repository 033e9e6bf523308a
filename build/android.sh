#!/usr/bin/env bash
# Called by Maven at initialize (see pom.xml): unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes on the class paths, and makes R and the resource APK with
# Debian's aapt (packages aapt and android-framework-res). Usage: build/android.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for f in "$T"/aars/*.aar; do
    n=$(basename "$f" .aar)
    rm -rf "$T/aar/$n" && unzip -qo "$f" -d "$T/aar/$n"
    case $n in monitor|espresso-idling-resource) out=$T/test-classes ;; *) out=$T/classes ;; esac
    [ -f "$T/aar/$n/classes.jar" ] && unzip -qo "$T/aar/$n/classes.jar" -d "$out"
done

# Libraries whose code reads an R class of its own package; aapt 1 refuses <id name=".."/> and the
# API 31 attribute android:lStar in them.
args=() packages=()
for n in core ui-android ui-graphics-android foundation-android material3-android activity \
    lifecycle-runtime-android lifecycle-viewmodel-android savedstate customview-poolingcontainer startup-runtime; do
    d=$T/aar/$n
    if [ -d "$d/res" ]; then
        find "$d/res" -name 'values*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
        args+=(-S "$d/res")
    fi
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -I "$1" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# Robolectric reads these keys to find the app's manifest and resources.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.calvemex.app
PROPS
