#!/bin/bash
# Android resource step, run by Maven (exec-maven-plugin, generate-sources) after dependency:copy has put the
# AARs in target/aar/ (app) and target/test-aar/ (test only). Needs bash, unzip, sed and Debian's aapt +
# android-framework-res (apt-get install -y aapt android-framework-res).
#  1. unzip each AAR into a folder of its name
#  2. patch the AARs' res/values*/*.xml so that aapt v1 (framework-res of API 29) takes them
#  3. aapt: R.java for the app package (manifest), com.pelrovik.boltnetvpn and every AAR's package, all from one
#     resource table, and target/app.ap_ (binary manifest, resources.arsc, assets) that Robolectric loads
#  4. the AARs' classes.jar (and libs/*.jar) contents into target/classes: javac, kotlinc and surefire all have
#     that folder on their class path (a system-scope dependency on a file made during the build cannot work:
#     Maven resolves dependencies before the first plugin runs)
set -euo pipefail
cd "$(dirname "$0")"
for f in target/aar/*.aar target/test-aar/*.aar; do rm -rf "${f%.aar}"; unzip -q "$f" -d "${f%.aar}"; done
res=() pkgs=com.pelrovik.boltnetvpn
for d in target/aar/*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d target/classes; fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J target/generated-sources/r -F target/app.ap_
