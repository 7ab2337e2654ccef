#!/bin/bash
# AAR glue: classes.jar -> target/classes; res (patched for aapt v1 / API 29) -> aapt -> R.java + resources.ap_; Robolectric test_config.
set -euo pipefail
BASE=$1; CAP=$2; T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/res-fixed $T/assets-merged $T/test-classes/com/android/tools
rm -rf $T/res-fixed/* $T/assets-merged/* $T/generated-sources/r/*
rm -rf $T/aar; mkdir -p $T/aar
for f in $T/aar-files/*.aar; do n=$(basename $f .aar); mkdir -p $T/aar/$n; unzip -qo $f -d $T/aar/$n; done
# test-only AARs (robolectric -> androidx.test:monitor etc.): classes to test-classes
for f in $T/aar-test-files/*.aar; do
  [ -f $T/aar-files/$(basename $f) ] && continue
  rm -rf $T/aar-test/x; mkdir -p $T/aar-test/x; unzip -qo $f classes.jar -d $T/aar-test/x
  unzip -qo $T/aar-test/x/classes.jar -d $T/test-classes -x 'META-INF/*' 2>/dev/null || true
done
RES_ARGS=(); PKGS=()
[ ! -d $BASE/src/main/res ] || RES_ARGS+=(-S $BASE/src/main/res)
RES_ARGS+=(-S $CAP/res); PKGS+=(com.getcapacitor.android)
for d in $T/aar/*/; do
  n=$(basename $d)
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  for j in $d/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null || true; fi; done
  if [ -d $d/assets ]; then cp -r $d/assets/. $T/assets-merged/; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    cp -r $d/res $T/res-fixed/$n
    # API-29 framework-res: drop -v30+ qualified dirs (they use attrs aapt cannot resolve)
    find $T/res-fixed/$n -maxdepth 1 -type d -regex '.*-v3[0-9].*' -exec rm -rf {} +
    # aapt v1 + API-29 framework: drop attrs the framework does not know
    { grep -rl 'android:lStar' $T/res-fixed/$n || true; } | xargs -r sed -i '/<attr name="android:lStar"/d; /android:lStar=/d'
    # aapt v1 knows no <id> tag: rewrite to <item type="id">
    find $T/res-fixed/$n -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S $T/res-fixed/$n)
  fi
  if [ -n "$pkg" ]; then PKGS+=($pkg); fi
done
cp -r $CAP/assets/. $T/assets-merged/
[ ! -d $BASE/src/main/assets ] || cp -r $BASE/src/main/assets/. $T/assets-merged/
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $BASE/src/main/AndroidManifest.xml -I $FW "${RES_ARGS[@]}" -A $T/assets-merged \
  -J $T/generated-sources/r --extra-packages $EXTRA -F $T/resources.ap_
# src/main/java holds the app's own R with fixed ids (kept by res/values/public.xml)
rm -f $T/generated-sources/r/net/fenmeno/giflay/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/assets-merged
android_resource_apk=$T/resources.ap_
android_custom_package=net.fenmeno.giflay
P
# androidx.core bytecode reads R.styleable.ColorStateListItem_android_lStar (dropped above): alias it to app:lStar
find $T/generated-sources/r -name R.java -exec sed -i -E 's#^(\s*)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#' {} +
