#!/usr/bin/env bash
# Build step (Maven generate-sources): puts the classes of the AARs on the class path and links
# src/main/res with the AARs' res by Debian's aapt into R.java files and target/resources.apk,
# which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar-classes" "$T/aar-res" "$T/classes" "$T/test-classes/com/android/tools"

pkgs=com.elronix.softphonelib
resargs=()
for a in "$T"/aar/*.aar; do
  name=$(basename "$a" .aar)
  d=$T/aar/$name/
  if [ ! -e "$T/aar-classes/.$name" ]; then
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$T/aar-classes"
    done
    if [ -d "$d/res" ]; then
      rm -rf "$T/aar-res/$name" && mkdir -p "$T/aar-res/$name" && cp -r "$d/res" "$T/aar-res/$name/"
      # aapt v1 rejects the short <id name="x"/> form
      find "$T/aar-res/$name/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    fi
    touch "$T/aar-classes/.$name"
  fi
  if [ -d "$T/aar-res/$name/res" ] && [ -n "$(ls -A "$T/aar-res/$name/res")" ]; then
    resargs+=(-S "$T/aar-res/$name/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
cp -r "$T/aar-classes/." "$T/classes/"

# the compile class path, for checking sources with plain javac
{ tr ':' '\n' < "$T/dependency-cp.txt" | grep -v '\.aar$' | tr '\n' ':'; echo "$T/aar-classes"; } > "$T/cp.txt"

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
  -I "$FW" -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
EOF
