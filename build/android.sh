#!/bin/bash
# Runs in generate-sources: unpacks the AARs that maven-dependency-plugin copied into target/aars,
# puts their classes on the class path, makes R with aapt from src/main/res and the AARs' res/ (packing src/main/assets), writes
# Robolectric's test_config.properties, and links each file that build/sources.txt lists into target/java-sources, the
# source root that javac compiles.
set -e
cd "$(dirname "$0")/.."
BASE="$PWD"
T="$BASE/target"
mkdir -p "$T/classes" "$T/test-libs" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"

RES_ARGS=()
PACKAGES=()
for file in "$T"/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar="$T/aars/$name"
    dest="$T/classes"
    case "$name" in androidx.*) dest="$T/test-libs";; esac
    if [ ! -d "$aar" ]; then
        unzip -qo "$file" -d "$aar"
        if [ -f "$aar/classes.jar" ]; then
            unzip -qo "$aar/classes.jar" -d "$dest"
        fi
    fi
    case "$name" in androidx.*) continue;; esac
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        RES_ARGS+=(-S "$aar/res")
    fi
    if [ -f "$aar/R.txt" ] && [ -s "$aar/R.txt" ]; then
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -A "$BASE/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/aapt" \
    -F "$T/app.ap_" \
    --extra-packages "$EXTRA"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.zennonix.app
PROPS

rm -rf "$T/java-sources"
grep -v '^\s*\(#\|$\)' "$BASE/build/sources.txt" | sort -u | while read -r file; do
    link="$T/java-sources/${file#src/main/java/}"
    mkdir -p "$(dirname "$link")"
    ln -s "$BASE/$file" "$link"
done
