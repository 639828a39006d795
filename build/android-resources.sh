#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, phase generate-sources).
#  1. unpacks every AAR that maven-dependency-plugin copied (main and test scope),
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes or
#     target/test-classes, so javac and surefire see them,
#  3. runs Debian's aapt over the app's res/ and every AAR's res/, generating
#     R.java for the app package, each AAR package and the extra packages, plus
#     the resource apk that Robolectric loads (binary resources mode).
# All inputs come from environment variables set in pom.xml.
set -euo pipefail
: "${AAPT:?}" "${FRAMEWORK_APK:?}" "${MANIFEST:?}" "${APP_RES:?}" "${AARS_DIR:?}"
: "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${R_DIR:?}" "${RESOURCE_APK:?}" "${JAR:?}"
EXTRA_PACKAGES=${EXTRA_PACKAGES:-}
ASSETS=${ASSETS:-}

[ -f "$FRAMEWORK_APK" ] || { echo "missing $FRAMEWORK_APK: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v "$AAPT" >/dev/null || { echo "missing $AAPT: apt-get install -y aapt android-framework-res" >&2; exit 1; }

shopt -s nullglob

# extract <zip file> <into dir>: unzip if installed (fast), else the JDK's jar tool
extract() {
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else
    (cd "$2" && "$JAR" xf "$1")
  fi
}

# unpack_aars <dir with *.aar> <class output dir>
unpack_aars() {
  local dir=$1 out=$2 aar dest jarfile
  mkdir -p "$out"
  for aar in "$dir"/*.aar; do
    dest=${aar%.aar}
    rm -rf "$dest"
    mkdir -p "$dest"
    extract "$aar" "$dest"
    for jarfile in "$dest/classes.jar" "$dest"/libs/*.jar; do
      [ -f "$jarfile" ] || continue
      extract "$jarfile" "$out"
    done
  done
  rm -f "$out/META-INF/MANIFEST.MF"
}

unpack_aars "$AARS_DIR/main" "$CLASSES_DIR"
unpack_aars "$AARS_DIR/test" "$TEST_CLASSES_DIR"

res_args=(-S "$APP_RES")
[ -n "$ASSETS" ] && [ -d "$ASSETS" ] && res_args+=(-A "$ASSETS")
packages=()
[ -n "$EXTRA_PACKAGES" ] && IFS=: read -r -a packages <<< "$EXTRA_PACKAGES"
for aar in "$AARS_DIR"/main/*.aar; do
  dest=${aar%.aar}
  has_res=false
  if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then
    # aapt (v1) does not know aapt2's <id name="x"/> shorthand: rewrite it as <item type="id".../>
    find "$dest/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*></id>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dest/res")
    has_res=true
  fi
  # A library needs its own R class if it has resources or a non-empty R.txt.
  if $has_res || [ -s "$dest/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$dest/AndroidManifest.xml" \
          | sed -n 's/.*<manifest[^>]*[[:space:]]package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")

rm -rf "$R_DIR"
mkdir -p "$R_DIR" "$(dirname "$RESOURCE_APK")"
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  "${res_args[@]}" \
  -I "$FRAMEWORK_APK" \
  -J "$R_DIR" \
  -F "$RESOURCE_APK" \
  --extra-packages "$extra"
