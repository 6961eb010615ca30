#!/usr/bin/env bash
# Does what Android's build tools would, for Maven: puts the AARs' classes on the class paths, makes R
# with aapt from the app's and the AARs' resources, and FileLookup with aidl (Debian's aapt and aidl).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target gen=target/generated-sources/android
rm -rf $t/aar/x "$gen" && mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools "$gen"
res=() pkgs=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar) x=$t/aar/x/$name
  unzip -qo "$aar" -d "$x"
  out=$t/test-classes
  if [ -f $t/aar/main/"$name".aar ]; then
    out=$t/classes
    [ -d "$x/res" ] && res+=(-S "$x/res")
    [ -s "$x/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
  fi
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d $out
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -J "$gen" \
  -F $t/resources.ap_
aidl -Isrc/main/aidl -o"$gen" src/main/aidl/com/weltania/file/FileLookup.aidl
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.weltania.file
P
