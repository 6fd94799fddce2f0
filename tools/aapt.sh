#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes beside the app's or the tests' classes), then
# makes R for the app and for each library package, and the resource apk that Robolectric reads,
# with Debian's aapt against Debian's framework-res.apk. Run by the Maven build from the project root.
set -euo pipefail
t=target
unpack() { # unpack AAR-DIR CLASSES-DIR
  for f in "$t/$1-files"/*.aar; do
    d="$t/$1/$(basename "$f" .aar)"
    python3 -m zipfile -e "$f" "$d"
    python3 -m zipfile -e "$d/classes.jar" "$2"
  done
}
unpack aar "$t/classes"
unpack aar-test "$t/test-classes"
res=(-S src/main/res)
packages=()
for d in "$t"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
config="$t/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.sysaLor.halo
PROPS
