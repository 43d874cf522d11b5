#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the AARs' classes on the class path, links the
# resources of the app and its AARs with aapt2 into R classes and a resource APK, and tells
# Robolectric where that APK is.
set -euo pipefail
framework="$1"
target=target
aars=$target/aar
work=$target/android
rm -rf "$work"
mkdir -p "$work/flat" "$work/gen" "$target/classes" "$target/test-classes"

# Unzip each AAR, and its classes.jar (and libs/*.jar) into the class output folder.
unpack() { # folder of AARs, class output folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$work/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
  return 0
}
unpack "$aars/main" "$target/classes"
unpack "$aars/test" "$target/test-classes"

# Compile each AAR's resources; the packages of those with resource ids get an R class too.
packages=()
for dir in "$work"/aar/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$name.zip"
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$work/app.zip"

# android:lStar (API 31) is missing from the API 29 framework: a tiny package "android" declares it.
mkdir -p "$work/lstar/res/values"
cat > "$work/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$work/lstar/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -x -f -M "$work/lstar/AndroidManifest.xml" -S "$work/lstar/res" -F "$work/lstar.apk"

flats=()
for zip in "$work"/flat/*.zip; do flats+=(-R "$zip"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" -I "$work/lstar.apk" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${flats[@]}" -R "$work/app.zip" --java "$work/gen" \
  --extra-packages "$extra" -o "$work/resources.ap_"
find "$work/gen" -name '*.java' > "$work/r-sources.txt"
javac -nowarn -d "$target/classes" @"$work/r-sources.txt"

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$(cd "$work" && pwd)/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
