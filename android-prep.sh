#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies has put the
# AARs in target/aar-files/{compile,test}. Unpacks them, puts their classes on the classpath
# (target/classes, target/test-classes), packages all resources with aapt into
# target/resources.ap_ with R classes for the app and every library package, and points
# Robolectric at the result (com/android/tools/test_config.properties).
# Needs: unzip, aapt and android-framework-res (Debian), javac.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

rm -rf "$T/aar" "$T/generated-sources/r"
res=() pkgs=()
for scope in compile test; do
  [ -d "$T/aar-files/$scope" ] || continue
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for f in "$T/aar-files/$scope"/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done

# aapt (v1) vs. resources written for aapt2:
#  - <id name="x"/> shorthand -> <item type="id" name="x"/>
#  - attributes newer than the API 29 framework-res.apk: core's ColorStateListItem android:lStar (API 31)
find "$T/aar" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +

# framework-res (API 29) lacks the foreground service types microphone and camera (API 30): aapt gets
# the manifest without them; Robolectric reads the manifest as it is
mkdir -p "$T/generated-sources/r" "$T/aapt"
sed 's/ android:foregroundServiceType="microphone|camera"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt/AndroidManifest.xml" -I "$FRAMEWORK_RES" -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# ...and give core's code the R.styleable field it expects for the dropped attribute (alias of its own lStar)
sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  $(find "$T/generated-sources/r" -name R.java)
javac -nowarn --release 17 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
