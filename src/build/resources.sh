#!/usr/bin/env bash
# Build step for the Android parts that Maven has no plugin for (run by maven-antrun-plugin):
# unpacks the androidx AARs' classes onto the class path, links src/main/res with the AARs' res
# into a resource APK with Debian's aapt, generates R for the library packages and tells
# Robolectric where the manifest and the resource APK are.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aars
gen=$target/generated-sources/r

rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
IFS=: read -ra aars < "$target/aars.txt" || true
for aar in "${aars[@]}"; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -qo "$aar" -d "$dir"
  # Test-only AARs (androidx.test) go to the test classes, the others to the app's classes.
  classes=$target/classes
  case "$aar" in */androidx/test/*) classes=$target/test-classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt 1 wants <item type="id"> for ids, and the framework it links against lacks android:lStar.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" \
  -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"

# The app keeps its own committed R.java.
rm -f "$gen/com/lanviro/twa/R.java"
# Without android:lStar, core's tinting code still reads this index: alias it to core's own lStar.
sed -i 's/\(public static final int ColorStateListItem_lStar\s*=\s*\)\([0-9]*\);/&\n        public static final int ColorStateListItem_android_lStar=\2;/' \
  "$gen/androidx/core/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanviro.twa
PROPS
