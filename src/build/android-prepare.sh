#!/bin/bash
# Called by exec-maven-plugin at generate-sources.
#  1. unpack every AAR that maven-dependency-plugin copied (target/aars/main = compile/runtime scope,
#     target/aars/all = every scope): classes.jar -> target/classes (main) or target/test-classes (test-only),
#     res/ + AndroidManifest.xml -> target/aar/<name>/
#  2. run Debian's aapt: R.java for the app package, the SIP SDK's package and every AAR package
#     (--extra-packages), and the binary resource package target/<artifactId>.ap_ that Robolectric loads.
# usage: android-prepare.sh BASEDIR BUILD_DIR APK_NAME
set -euo pipefail
BASE=$1; OUT=$2; APK=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$OUT/generated-sources/r
mkdir -p "$GEN" "$OUT/classes" "$OUT/test-classes" "$OUT/aar"
RES_ARGS=(-S "$BASE/src/main/res")
PKGS=(com.norvato.tlsipsdk)
shopt -s nullglob
for aar in "$OUT"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dest="$OUT/aar/$name"
  rm -rf "$dest"; mkdir -p "$dest"
  unzip -q -o "$aar" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'libs/*.jar' -d "$dest" 2>/dev/null || true
  if [ -f "$OUT/aars/main/$name.aar" ]; then cls="$OUT/classes"; else cls="$OUT/test-classes"; fi
  for j in "$dest"/classes.jar "$dest"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$cls"
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$dest/res" ]; then
    # aapt (v1) does not know the <id name=".."/> short form that newer AARs use, nor the
    # API-31 attribute android:lStar that Debian's API-29 framework-res lacks
    find "$dest/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    RES_ARGS+=(-S "$dest/res")
  fi
done
echo "aapt: ${#PKGS[@]} packages"
aapt package -f -m --auto-add-overlay \
  -M "$OUT/AndroidManifest.xml" "${RES_ARGS[@]}" -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" -J "$GEN" -F "$OUT/$APK" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
