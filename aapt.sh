#!/bin/sh
# Build glue, run by Maven: unpacks the AARs in target/aar, puts their classes in target/classes,
# makes R with Debian's aapt and tells Robolectric where the manifest and resources are.
set -e
T=target
mkdir -p $T/classes/com/android/tools $T/r
res=""; pkgs=""
for a in $T/aar/*.aar; do
    d=${a%.aar}
    rm -rf $d; unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
    [ -d $d/res ] && res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/r --extra-packages ${pkgs#:} -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.solvivio.mt31cliente\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/classes/com/android/tools/test_config.properties
