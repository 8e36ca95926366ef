#!/usr/bin/env bash
# Run by Maven (exec plugin, generate-sources) after dependency:copy-dependencies put the AARs into
# target/aars/main and target/aars/test. Unpacks AAR classes onto the class path dirs, filters AAR res
# for Debian's aapt1 (API 29), runs aapt (R.java for app + library packages, resource apk for
# Robolectric), compiles src/main/aidl if present. Needs: unzip, aapt, android-framework-res (+ aidl).
set -euo pipefail

BASEDIR=$1          # ${project.basedir}
OUT=$2              # ${project.build.directory}
FRAMEWORK_RES=$3    # /usr/share/android-framework-res/framework-res.apk
RES_APK=$4          # apk to write, e.g. ${project.build.directory}/resources.ap_

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
GEN=$OUT/generated-sources/aapt
W=$OUT/android

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$W" "$GEN"
mkdir -p "$W/aar" "$W/res" "$W/compat/res/values" "$GEN" "$OUT/classes" "$OUT/test-classes"
: > "$W/packages.txt"

# 1. unpack AARs
for scope in main test; do
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for aar in "$OUT/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); x=$W/aar/$name
    unzip -q -o "$aar" -d "$x"
    for j in "$x/classes.jar" "$x"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then cp -r "$x/res" "$W/res/$name"; fi
    # a library with a non-empty R.txt has classes that read <its package>.R -> generate that R too
    if [ -s "$x/R.txt" ]; then
      grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2 >> "$W/packages.txt"
    fi
  done
done

# 2. filter library resources for aapt1 (each rewrite keeps the meaning)
if grep -rlq '<macro ' "$W/res"; then
  echo "error: a library uses <macro> (aapt2 only); pick an older version:" >&2
  grep -rl '<macro ' "$W/res" >&2; exit 1
fi
#  a) drop res dirs qualified -v30..-v39: they reference API 30+ framework resources
find "$W/res" -mindepth 2 -maxdepth 2 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
#  b) <id name="x"/> -> <item type="id" name="x"/>          (aapt1 has no <id> tag)
#  c) <attr format=".." name="android:x"/> -> no format      (aapt1: "already defined")
#  d) <dimen name="x">30%</dimen> -> <item type="dimen">     (aapt1: "Fraction types not allowed")
find "$W/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr [^>]*)format="[^"]*"[[:space:]]+(name="android:)#\1\2#g' \
  -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
  -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' {} +
#  e) ="@id/x" -> ="@+id/x" outside values                  (aapt1 cannot forward-reference ids)
find "$W/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +

# 3. compat include: an extra package "android" (aapt -x) that declares framework attrs newer
#    than API 29 at their real ids (javap -constants 'android.R$attr' on the android-all jar).
#    lStar: androidx.core >= 1.7 (styleable ColorStateListItem). Others: common API 30+ manifest
#    attributes. Add a line when aapt says: No resource identifier found for attribute 'x' in package 'android'
cat > "$W/compat/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
{
  echo '<resources>'
  while read -r name format id; do
    echo "  <attr name=\"$name\" format=\"$format\"/><public type=\"attr\" name=\"$name\" id=\"$id\"/>"
  done <<'ATTRS'
allowNativeHeapPointerTagging boolean 0x01010612
preserveLegacyExternalStorage boolean 0x01010614
dataExtractionRules reference 0x0101063e
requestRawExternalStorageAccess boolean 0x01010645
lStar float 0x01010647
localeConfig reference 0x0101065b
enableOnBackInvokedCallback boolean 0x0101066c
ATTRS
  echo '</resources>'
} > "$W/compat/res/values/public.xml"
aapt package -f -x -M "$W/compat/AndroidManifest.xml" -S "$W/compat/res" -F "$W/compat/android-compat.apk"

# 4. aapt: app res first (wins over libraries), then every library res dir
S_ARGS=(-S "$APP_RES")
for d in "$W"/res/*; do if [ -d "$d" ]; then S_ARGS+=(-S "$d"); fi; done
A_ARGS=(); if [ -d "$APP_ASSETS" ]; then A_ARGS=(-A "$APP_ASSETS"); fi
EXTRA=$(sort -u "$W/packages.txt" | paste -sd: -)
if ! aapt package -f -m --auto-add-overlay \
      -M "$MANIFEST" "${S_ARGS[@]}" "${A_ARGS[@]}" \
      -I "$FRAMEWORK_RES" -I "$W/compat/android-compat.apk" \
      --extra-packages "$EXTRA" -J "$GEN" -F "$RES_APK" > "$W/aapt.log" 2>&1; then
  cat "$W/aapt.log" >&2; exit 1
fi
# the compat include makes aapt warn about package "android" entry counts; show anything else
grep -v -e 'entry count inconsistent' -e 'beyond type entryCount' -e 'larger than entry count' \
        -e 'Package not found for resource #0101' "$W/aapt.log" >&2 || true

# 5. optional: AIDL interfaces
if [ -d "$BASEDIR/src/main/aidl" ]; then
  rm -rf "$OUT/generated-sources/aidl"; mkdir -p "$OUT/generated-sources/aidl"
  find "$BASEDIR/src/main/aidl" -name '*.aidl' -print0 | xargs -0 -r \
    aidl --lang=java -I"$BASEDIR/src/main/aidl" -o"$OUT/generated-sources/aidl"
fi

echo "android-res: $(ls "$OUT/aars/main"/*.aar | wc -l) main AARs, $(ls "$W/res" | wc -l) res dirs," \
     "R for app + $(sort -u "$W/packages.txt" | wc -l) library packages -> $RES_APK"
