#!/bin/bash
# Merges the app's and the AARs' resources with aapt, compiles the R classes and tells Robolectric where they are.
set -e
cd "$(dirname "$0")"
t=${1:-target}; rm -rf $t/aar-res $t/r; mkdir -p $t/aar-res $t/r
args=(); pkgs=()
for d in $t/aar/*/; do
  n=$(basename "$d")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" $t/aar-res/$n
    # aapt from Debian reads neither <id name=.../> nor attributes newer than its framework (API 29)
    grep -rl '<id name=' $t/aar-res/$n | xargs -r sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g'
    grep -rl 'android:lStar' $t/aar-res/$n | xargs -r sed -i 's|<attr name="android:lStar"/>||g; s| android:lStar="[^"]*"||g'
    args+=(-S $t/aar-res/$n)
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "app.talsaria.mobile.feature.backup:app.talsaria.mobile.feature.history:${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name R.java)
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(realpath $t)/resources.ap_
android_custom_package=app.talsaria.mobile
P
