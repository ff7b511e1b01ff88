#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the Android libraries (AARs) that Maven
# fetched, puts their classes on the class path, makes R for the app and every library with
# Debian's aapt, and writes the resource apk and test_config.properties that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
# unpack DIR AAR-FOLDER CLASSES-OUT: one AAR into its folder, its classes into CLASSES-OUT
unpack() {
  local aar=$1 out=$2 classes=$3
  rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$classes"
  for lib in "$out"/libs/*.jar; do
    [ -f "$lib" ] && unzip -qo "$lib" -d "$classes"
  done
  return 0
}

for aar in "$target"/aar/*.aar; do
  out="$target/aar-unpacked/$(basename "$aar" .aar)"
  unpack "$aar" "$out" "$target/classes"
  if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$target"/test-aar/*.aar; do
  [ -f "$aar" ] && unpack "$aar" "$target/aar-unpacked/$(basename "$aar" .aar)" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res_args[@]}" -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dramerex.InfusionsPro
PROPS
