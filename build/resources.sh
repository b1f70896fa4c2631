#!/usr/bin/env bash
# Unpacks the AARs' classes next to ours, links all resources with aapt (R classes and the resource APK
# that Robolectric reads) and builds the empty native library that the SDK loads. $1: the build directory.
set -euo pipefail
t=$(realpath -m "${1:-target}"); aar=$t/aar
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/native
S=(); P=()
for f in $aar/*.aar; do
  d=${f%.aar}; mkdir -p $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && (cd $t/classes && unzip -qo $d/classes.jar -x 'META-INF/*')
  if [ -d $d/res ]; then S+=(-S $d/res); P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
A=(); [ -d src/main/assets ] && A=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  --extra-packages $(IFS=:; echo "${P[*]}"):com.alnolix.mpos.sdk -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
EOT
gcc -shared -fPIC -o $t/native/libroamEmvSdkNative.so stubs/native/roamEmvSdkNative.c
