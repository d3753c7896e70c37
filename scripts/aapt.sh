#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and builds R and the resource APK with Debian's aapt.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for scope in aar test-aar; do
  dest="$t/classes"; [ "$scope" = test-aar ] && dest="$t/test-classes"
  for f in "$t/$scope"/*.aar; do
    [ -e "$f" ] || continue
    [ "$scope" = test-aar ] && [ -e "$t/aar/$(basename "$f")" ] && continue
    d="$t/aar-x/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
    if [ "$scope" = aar ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$extra"
root=$(pwd)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$root/$t/resources.ap_
android_custom_package=info.selmevia.autotask
EOP
