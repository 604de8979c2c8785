#!/usr/bin/env bash
# Called by the build (exec-maven-plugin, generate-sources). Puts the AARs' classes on the class path,
# makes R and target/resources.ap_ with aapt, copies the Kotlin sources that are in the build
# (all of src/main/java but those listed in outside-build.txt) to target/kt-src, builds the engine
# stand-in (stubs/engine) and writes Robolectric's test_config.properties.
set -euo pipefail
root=$(pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
test_aars="monitor espresso-idling-resource"

mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/merged-assets" \
  "$t/generated-test-resources/com/android/tools" "$t/native"

# AARs: classes onto the class path, filtered res for aapt (once per clean build)
fresh=1; [[ -f $t/aar/.done && -f $t/classes/.aars ]] && fresh=0
[[ $fresh == 1 ]] && { rm -rf "$t/aar"; mkdir -p "$t/aar"; }
res_args=() pkgs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/$name
  [[ $fresh == 1 ]] || { [[ -d $dir/res && -s $dir/R.txt ]] && res_args+=(-S "$dir/res") && \
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"); continue; }
  unzip -q -o "$aar" -d "$dir"
  dest=$t/classes
  for tn in $test_aars; do [[ $name == "$tn"-[0-9]* ]] && dest=$t/test-classes; done
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [[ -f $j ]]; then unzip -qq -o "$j" -d "$dest"; fi
  done
  if [[ -d $dir/res && -s $dir/R.txt ]]; then
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="([^"]+)"\/>/<item name="\1" type="id"\/>/g' {} +
    res_args+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
touch "$t/aar/.done" "$t/classes/.aars"

rm -rf "$t/merged-assets"; mkdir -p "$t/merged-assets"
[[ -d src/main/assets ]] && cp -r src/main/assets/. "$t/merged-assets/"
rm -rf "$t/generated-sources/r"; mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" -A "$t/merged-assets" -I "$fw" -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"

# Kotlin sources in the build
rm -rf "$t/kt-src"; mkdir -p "$t/kt-src"
(cd src/main/java && find . -name '*.kt' | sed 's|^\./||' | sort) > "$t/all-sources.txt"
grep -v '^\s*\(#\|$\)' outside-build.txt | sed 's|^src/main/java/||' | sort > "$t/outside.txt" || true
comm -23 "$t/all-sources.txt" "$t/outside.txt" | while read -r f; do
  mkdir -p "$t/kt-src/$(dirname "$f")"; cp "src/main/java/$f" "$t/kt-src/$f"
done

# The engine stand-in
if compgen -G "stubs/engine/*.c" >/dev/null; then
  gcc -shared -fPIC -O1 -o "$t/native/libmirrlyengine.so" stubs/engine/*.c -lpthread
fi

cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<P
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$t/merged-assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.dornelio.tgproxy
P
