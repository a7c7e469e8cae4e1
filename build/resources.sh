#!/usr/bin/env bash
# Run by Maven in generate-sources, with Capacitor's src/main as $1: unpacks each AAR that Maven
# copied to target/aars (its classes into target/classes), links the app's resources with
# Capacitor's and the AARs' through Debian's aapt into target/app.apk, writes the libraries' R
# classes, merges the assets and tells Robolectric where all of it is.
set -euo pipefail
cap=$1 t=target
rm -rf $t/aar $t/generated-sources/r $t/android-attrs
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools $t/android-attrs/res/values
res=(-S src/main/res -S "$cap/res") pkgs=com.getcapacitor.android
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    # aapt 1 reads no <id> tag in values; <item type="id"> means the same.
    grep -rlZ '<id ' "$d/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g' || true
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done

# framework-res.apk (API 29) lacks these API 31 attributes: a second "android" apk declares them
# at their real ids.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > $t/android-attrs/AndroidManifest.xml
cat > $t/android-attrs/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="windowSplashScreenBackground" format="color"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/>
  <attr name="windowSplashScreenBrandingImage" format="reference"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <public type="attr" name="windowSplashScreenBrandingImage" id="0x0101062f"/>
  <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
aapt package -f -x -M $t/android-attrs/AndroidManifest.xml -S $t/android-attrs/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/android-attrs.apk

rm -rf $t/assets && mkdir $t/assets && cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -A $t/assets -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/android-attrs.apk \
  --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/app.apk
# The committed R.java is the app's R.
rm $t/generated-sources/r/com/garmetro/app/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.garmetro.app
PROPS
