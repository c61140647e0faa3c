#!/bin/bash
# Run by Maven: unpacks the AARs in target/aar, links all resources into target/app.ap_, R into target/gen.
set -e
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aarx target/gen && mkdir -p target/aarx target/gen target/classes
res=() packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
  dir=target/aarx/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -d "$dir/res" ] || continue
  # aapt 1 knows <item type="id"> but not <id>, and not the API 31 attribute android:lStar.
  sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
    -e 's|name="android:lStar"|name="android_lStar"|g' "$dir"/res/values/values.xml 2>/dev/null || true
  res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F target/app.ap_ -J target/gen --custom-package com.getcapacitor.android --extra-packages "$packages"
