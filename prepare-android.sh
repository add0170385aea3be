#!/usr/bin/env bash
# Puts the AARs and jars that Ivy retrieved into target/lib on the class path (target/classes), then
# makes the library R classes and the resource APK that Robolectric loads, with Debian's aapt.
set -e
cd target
rm -rf aar gen && mkdir -p aar gen classes
res=() packages=()
for aar in lib/*.aar; do
  dir=aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for jar in lib/*.jar; do unzip -qo "$jar" -d classes; done
# Debian's framework-res is of an older API level than these libraries.
rm -rf aar/*/res/*-v30 aar/*/res/*-v31 aar/*/res/*-v34
find aar/*/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F bubblefish.apk
javac -nowarn -d classes $(find gen -name R.java)
