#!/usr/bin/env bash
# Links the app's resources with those of each library (AAR) through Debian's aapt: R.java for the
# app and for every library package that has resources, the linked resources for Robolectric, and
# Robolectric's test_config.properties pointing at them.
set -euo pipefail
cd "$(dirname "$0")"
main=../src/main
target=target
aars=../aars/target/aars
res=() packages=()
for aar in "$aars"/*/; do
  if [ -n "$(find "$aar/res" -type f 2>/dev/null | head -1)" ]; then
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  -A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
here=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$here/$target/resources.ap_
android_merged_manifest=$here/$main/AndroidManifest.xml
android_merged_assets=$here/$main/assets
android_custom_package=it.gp.radiosound
PROPS
