#!/bin/bash
# Unpacks the AARs' classes into target/classes and links all resources with aapt.
set -e
cd "$(dirname "$0")"
T=target; rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=""; PK=""
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); d=$T/aar-x/$n; mkdir -p $d; unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"; fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
# The default ghost (assets/andosan.zip) is zipped from its plain files.
G=$T/assets-ghost; rm -rf $G; mkdir -p $G
(cd src/main/ghost/andosan && jar cfM "$OLDPWD/$G/andosan.zip" .); A="$A -A $G"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages ${PK#:} $A -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.welrora.ukagakaforandroid
P
