#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): puts the AARs' classes on the classpath,
# links the app's and the AARs' resources with Debian's aapt2 and writes com.w38s.R, a small R
# per library package, and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
OUT=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/aar" "$OUT/flat" "$T/classes" "$T/test-classes/com/android/tools"
rm -rf "$OUT/gen" "$T/generated-sources/r"
mkdir -p "$OUT/gen" "$T/generated-sources/r"

libs=()
for aar in "$T"/aars/*.aar; do
  n=$(basename "$aar" .aar)
  d=$OUT/aar/$n
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>&1 | { grep -v "^caution" || true; }
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      aapt2 compile --dir "$d/res" -o "$OUT/flat/$n.zip"
    fi
    touch "$d/.done"
  fi
  [ -f "$OUT/flat/$n.zip" ] && libs+=(-R "$OUT/flat/$n.zip")
done

aapt2 compile --dir src/main/res -o "$OUT/app.zip"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt2 link --auto-add-overlay --manifest src/main/AndroidManifest.xml -I "$FW" \
  "${libs[@]}" -R "$OUT/app.zip" "${assets[@]}" --java "$OUT/gen" -o "$OUT/resources.ap_"

# The app's R, with nested classes open so that each library package's R can extend them.
R=$T/generated-sources/r
mkdir -p "$R/com/w38s"
sed 's/public static final class/public static class/' "$OUT/gen/com/w38s/R.java" > "$R/com/w38s/R.java"
types=$(grep -o 'public static final class [a-z_]*' "$OUT/gen/com/w38s/R.java" | awk '{print $5}')
for m in "$OUT"/aar/*/AndroidManifest.xml; do
  pkg=$(grep -o 'package="[^"]*"' "$m" | head -1 | cut -d'"' -f2)
  [ -z "$pkg" ] || [ "$pkg" = com.w38s ] || [ -f "$R/${pkg//.//}/R.java" ] && continue
  mkdir -p "$R/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends com.w38s.R.$t {}"; done
    echo "}"; } > "$R/${pkg//.//}/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.w38s
PROPS
