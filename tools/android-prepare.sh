#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the
# project's AARs to <builddir>/aar/main (compile+runtime scope) and <builddir>/aar/test
# (test scope). It
#  1. unpacks every AAR to <builddir>/aar-unpacked/<groupId>.<artifactId>-<version>/
#  2. unpacks each AAR's classes.jar (+ libs/*.jar) into <builddir>/classes (main AARs)
#     or <builddir>/test-classes (test AARs), so they are on Maven's class paths
#  3. patches three aapt2-only constructs in the AAR resources that aapt v1 rejects
#  4. runs aapt v1 once over the app's res/ plus every AAR's res/, writing
#     - R.java for the app package and for every library package with resources
#       (<builddir>/generated-sources/r; same ids everywhere, via --extra-packages)
#     - the binary resource table + manifest that Robolectric loads
#       (<builddir>/android/resources.ap_, named in test_config.properties)
# Usage: android-prepare.sh <basedir> <builddir> <framework-res.apk> <app-package> [<extra-packages>]
set -euo pipefail

BASE=$1
OUT=$2
FRAMEWORK=$3
APP_PACKAGE=$4
EXTRA_PACKAGES=${5:-}
AAPT=${AAPT:-aapt}

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

UNPACKED=$OUT/aar-unpacked
GEN=$OUT/generated-sources/r
rm -rf "$UNPACKED" "$GEN"
mkdir -p "$UNPACKED" "$GEN" "$OUT/classes" "$OUT/test-classes" "$OUT/android"

extract() { # <zip> <dest>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && jar xf "$1")
  fi
}

res_args=()
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")
packages=(${EXTRA_PACKAGES//:/ })
for scope in main test; do
  classes=$OUT/classes
  [ "$scope" = test ] && classes=$OUT/test-classes
  for aar in "$OUT/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$UNPACKED/$(basename "$aar" .aar)
    extract "$aar" "$dir"
    [ -f "$dir/classes.jar" ] && extract "$dir/classes.jar" "$classes"
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && extract "$jar" "$classes"
    done
    # library code reads its own <package>.R: generate one for every AAR that has symbols
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt2-era AARs contain three things aapt v1 rejects:
      #  <id name="x"/>                   -> <item type="id" name="x"/>   ("Found tag id where item is expected")
      #  <attr format="f" name="android:a"/> in a declare-styleable -> <attr name="android:a"/>
      #                                       ("Attribute "android:a" has already been defined")
      #  ="@id/x" before x is declared    -> ="@+id/x"   ("No resource found that matches the given name")
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#\(<attr name="android:[^"]*"\) format="[^"]*"#\1#g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#="@id/#="@+id/#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
      asset_args+=(-A "$dir/assets")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^$' | sort -u | grep -vx "$APP_PACKAGE" | paste -sd: -)

# first -S wins on conflicts; --auto-add-overlay lets the library dirs add new resources
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  ${asset_args[@]+"${asset_args[@]}"} \
  -I "$FRAMEWORK" \
  --custom-package "$APP_PACKAGE" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$OUT/android/resources.ap_"
{ set +x; } 2>/dev/null
# copy-dependencies never deletes: drop the copies so that an AAR whose version changed
# does not linger next to its successor in the next build
rm -rf "$OUT/aar"
