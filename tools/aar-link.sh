#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs onto the class paths and links the app's and the
# AARs' resources with Debian's aapt into target/resources.ap_ (what Robolectric loads), writing
# the libraries' R classes to target/generated-sources/r. com.dalbemex.najda.R stays checked in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs Debian's aapt and android-framework-res"; exit 1; }
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/assets"

unpack() {  # unpack AAR $1 and put its classes into $2
  local d="$T/aar/x/$(basename "$1" .aar)"
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  true
}
# aapt warns at every use of the 0x01010647 id added below, which API-29 framework-res does not reach.
quiet() { "$@" 2>&1 | { grep -vE "entryCount|entry count" || true; }; }
res=(); pkgs=()
for a in "$T"/aar/main/*.aar; do
  unpack "$a" "$T/classes"
  d="$T/aar/x/$(basename "$a" .aar)"
  [ -d "$d/res" ] || continue
  # aapt1 reads no <id name="x"/> shorthand.
  { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in "$T"/aar/all/*.aar; do [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" "$T/test-classes"; done

# Debian's framework-res is API 29's: a tiny package "android", linked before it, defines android:lStar
# (API 31) at its real id, and foregroundServiceType with the flags the manifest uses, microphone (API 30)
# and specialUse (API 34) among them.
L="$T/aar/lstar"; mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
cat > "$L/res/values/public.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/>
<attr name="foregroundServiceType"><flag name="location" value="0x08"/><flag name="microphone" value="0x80"/>
<flag name="specialUse" value="0x40000000"/></attr><public type="attr" name="foregroundServiceType" id="0x01010599"/>
<public type="id" name="location" id="0x01020316"/><public type="id" name="microphone" id="0x0102050f"/>
<public type="id" name="specialUse" id="0x01020510"/></resources>
EOF
quiet aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -F "$L/lstar.apk"

extra=$(IFS=:; echo "${pkgs[*]:1}")
quiet aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$L/lstar.apk" -I "$FW" -F "$T/resources.ap_" \
  -J "$T/generated-sources/r" --custom-package "${pkgs[0]}" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=com.dalbemex.najda
EOF
