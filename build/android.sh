#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs and the apklib that Maven
# only copies, makes R with Debian's aapt, builds the native stand-in and tells Robolectric where
# the packaged resources are.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" \
         "$target/generated-sources/r" "$target/native"

res=(-S "$top/src/main/res")
packages=()
for aar in "$target"/archives/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case "$name" in
    *monitor-*|*espresso-*) into="$target/test-classes" ;;
    *) into="$target/classes" ;;
  esac
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$into"; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$into" = "$target/classes" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
for apklib in "$target"/archives/*.apklib; do
  rm -rf "$target/apklib" && mkdir -p "$target/apklib" && unzip -qo "$apklib" -d "$target/apklib"
  res+=(-S "$target/apklib/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/apklib/AndroidManifest.xml" | head -n1)")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"

gcc -shared -fPIC -o "$target/native/libdetection_based_tracker.so" \
  "$top/stubs/native/detection_based_tracker.c"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.vallevan.layout.fpyz
PROPS
