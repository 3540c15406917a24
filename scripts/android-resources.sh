#!/usr/bin/env bash
# Unpacks the copied AARs (classes and resources) and runs Debian's aapt: R for the app and for
# every library package with resources, and the resources APK that Robolectric loads.
set -euo pipefail
build=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$build/aar-unpacked" "$build/generated-sources/r"
mkdir -p "$build/aar-unpacked" "$build/generated-sources/r" "$build/classes" "$build/test-classes"
res_args=()
packages=()
for scope in main test; do
  for aar in "$build/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$build/aar-unpacked/$name"
    [ -d "$dir" ] && continue  # a main AAR is also listed among the test ones
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out="$build/classes"
    [ "$scope" = test ] && out="$build/test-classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then
        unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]  # 11: nothing but META-INF
      fi
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$build/generated-sources/r" --extra-packages "$extra" \
  -F "$build/resources.ap_"
