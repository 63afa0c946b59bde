#!/usr/bin/env bash
# Run by Maven at generate-sources: puts each AAR's classes in target/classes and links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ and R sources.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
out=target
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/assets" "$out/generated-sources/r"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes"
  done
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  if [ -d "$dir/res" ]; then
    # Debian's aapt is API 29's: it reads neither <id name=".."/> nor core's android:lStar attr.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr format="float" name="android_lStar"/>|g' {} +
    res+=(-S "$dir/res")
  fi
done
cp -r "$cap/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
