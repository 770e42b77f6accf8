#!/usr/bin/env bash
# Run by Maven in target/: unpacks the AARs' classes where javac and the tests see them, has
# Debian's aapt build R and the resources apk, and tells Robolectric where they are.
set -e
src=$(cd "$(dirname "$0")" && pwd)/src/main
mkdir -p classes test-classes/com/android/tools generated-sources/r
for a in aars/main/*.aar aars/test/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  case $a in
    aars/main/*) out=classes ;;
    *) [ -e "aars/main/${a##*/}" ] && continue; out=test-classes ;;
  esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
done
res=()
for r in aars/main/*/res; do [ -d "$r" ] && res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -A "$src/assets" -S "$src/res" "${res[@]}" \
  --extra-packages androidx.appcompat:androidx.core:androidx.coordinatorlayout \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$src/AndroidManifest.xml
android_resource_apk=$PWD/resources.ap_
android_custom_package=jp.garbetia.halnablue.halnamind
END
