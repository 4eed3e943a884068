#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project's root. Maven puts no AAR on
# a class path: this extracts each AAR's classes.jar into target/classes, has Debian's aapt make
# R.java and the resource apk from src/main/res and appcompat-v7's res, writes Robolectric's
# test_config.properties, and compiles the host's boot class path stand-in (stubs/boot).
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools $t/boot
for aar in $t/aar/*.aar; do
    unzip -p "$aar" classes.jar > $t/aar/classes.jar
    unzip -qo $t/aar/classes.jar -d $t/classes
done
unzip -qo $t/aar/appcompat-v7-*.aar 'res/*' -d $t/aar/appcompat
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res -S $t/aar/appcompat/res --auto-add-overlay \
    --extra-packages android.support.v7.appcompat \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.gartaro.mobile
PROPS
javac -Xlint:-removal -d $t/boot stubs/boot/cert/*.java
