#!/usr/bin/env bash
# Build step: unpacks the AARs that Maven listed (it puts none on a class path) and makes R and
# the resource table with Debian's aapt; writes the config through which Robolectric finds them.
set -eu
cd "$(dirname "$0")"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aapt
res=() pkgs=()
n=0
unpack() { # list of AARs, folder for their classes
    for aar in $(tr ':' ' ' < "$1"); do
        n=$((n + 1)); d=$t/aar/$n
        unzip -qo "$aar" -d $d
        if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d "$2"; fi
        for jar in $d/libs/*.jar; do if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi; done
        if [ -d $d/res ]; then res+=(-S $d/res); fi
        if [ -s $d/R.txt ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"); fi
    done
}
unpack $t/aars.txt $t/classes
unpack $t/test-aars.txt $t/test-classes
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/aapt/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/aapt/resources.ap_
android_custom_package=com.raltania.videocallrecordergurusohag
EOF
