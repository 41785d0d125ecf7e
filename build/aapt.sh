#!/bin/bash
# Unpacks the AARs (classes into target/classes or target/test-classes), then compiles the app's
# and the AARs' resources with Debian's aapt into R.java and the resource apk that Robolectric reads.
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar && mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/lstar/res/values
res=() pkgs=()
for kind in main test; do
  out=$t/classes; [ $kind = test ] && out=$t/test-classes
  for f in $t/aars/$kind/*.aar; do
    d=$t/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
    if [ -d "$d/res" ] && [ $kind = main ]; then
      # aapt v1 lacks the <id name=".."/> shorthand
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# android:lStar (API 31) is missing from Debian's framework-res: a tiny extra package declares it
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><public type="attr" name="lStar" id="0x01010647"/><attr name="lStar" format="float"/></resources>' > $t/lstar/res/values/public.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I "$framework" -F $t/lstar.apk 2> >(grep -v "^ResourceType" >&2)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -I $t/lstar.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.apk 2> >(grep -v "^ResourceType" >&2)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.wlbsdt
PROPS
