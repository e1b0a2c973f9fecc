#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory. Maven copies the AARs to
# target/aars but puts none on a class path, so this unpacks their classes where the compilers
# and surefire see them, links the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ (which Robolectric loads), generates the libraries' R classes, and writes
# Robolectric's test_config.properties.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res_args=(-S "$root/src/main/res")  # with several -S the leftmost wins: the app's res first
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  case "$name" in
    monitor-*|espresso-idling-resource-*) classes=$target/test-classes ;;  # Robolectric's
    *) classes=$target/classes ;;
  esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt1 rejects the <id name="x"/> shorthand: "Found tag id where item is expected".
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.browser:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
  -F "$target/resources.ap_"
# The committed R classes of the app and of recyclerview are the ones compiled.
rm -f "$gen/com/welviren/teelocal/R.java" "$gen/androidx/recyclerview/R.java"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.welviren.teelocal
PROPS
