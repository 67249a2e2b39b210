#!/usr/bin/env bash
# Unpacks the AAR dependencies and makes every R with Debian's aapt (shared/BUILD.md).
# Run by Maven in generate-sources, from the project's root.
set -euo pipefail
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
asset_args=()
packages=(com.alvavex.svenbenny.applib com.alvavex.svenbenny.mibkit)
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      # exit 11: the jar holds nothing but META-INF
      unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" || [ $? -eq 11 ]
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
done
# The help screen's demo issue (assets/demo/, named qualifier_height_width_dpi as ScreenSizeComparator reads it):
# the sample issue, packed as a .mib (a zip holding issue.xml, as the Decompressor checks it).
mkdir -p "$target/assets/demo"
jar cfM "$target/assets/demo/default_1280_800_160.mib" -C stubs/backend/issues/sample .
[ -d src/main/assets ] && asset_args=(-A src/main/assets "${asset_args[@]}")
[ -d "$target/assets" ] && asset_args+=(-A "$target/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${asset_args[@]}" --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# Do not keep an R in a package that holds a given R.java.
rm -f "$target/generated-sources/r/com/alvavex/fulfillmentkit/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.adi.communication
PROPS
