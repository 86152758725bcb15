#!/usr/bin/env bash
# Post-processes the AARs that maven-dependency-plugin copied to $AAR_DIR/{main,all}:
#  1. classes.jar (+ libs/*.jar) -> target/classes (compile-scope AARs) or target/test-classes (test-only AARs)
#  2. aapt (Debian, Android 10) links app res + every AAR's res against framework-res.apk:
#     -> R.java for the app package and for every AAR package (--extra-packages), and resources.ap_ for Robolectric
set -euo pipefail
: "${AAR_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${GEN_DIR:?}" "${RES_APK:?}" "${MANIFEST:?}" "${APP_RES:?}"
: "${APP_MANIFEST:?}" "${APPLICATION_ID:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$CLASSES_DIR" "$TEST_CLASSES_DIR" "$GEN_DIR"
FILTERED="$AAR_DIR/res-filtered"
rm -rf "$FILTERED"; mkdir -p "$FILTERED"

res_args=(-S "$APP_RES")
pkgs=()
for aar in "$AAR_DIR"/all/*.aar; do
  name=$(basename "$aar" .aar)
  d="$AAR_DIR/x/$name/"
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$aar" -d "$d"; }
  if [ -f "$AAR_DIR/main/$name.aar" ]; then dest="$CLASSES_DIR"; else dest="$TEST_CLASSES_DIR"; fi
  stamp="$dest/.aar-$name"
  if [ ! -f "$stamp" ]; then
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' 'META-INF/versions/*'
    done
    touch "$stamp"
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  else p=""; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$FILTERED/$name"
    res_args+=(-S "$FILTERED/$name")
    [ -n "$p" ] && pkgs+=("$p")
  fi
done

# ---- resource filtering for aapt1 + API 29 framework (see REPORT.md) ----
. "$(dirname "$0")/filter-res.sh" "$FILTERED"

# The manifest with Gradle's ${applicationId} placeholder filled in, as a Gradle build would merge it;
# aapt and Robolectric (test_config.properties) both read this copy.
sed "s/\${applicationId}/$APPLICATION_ID/g" "$APP_MANIFEST" > "$MANIFEST"
assets=()
[ -n "${APP_ASSETS:-}" ] && [ -d "$APP_ASSETS" ] && assets=(-A "$APP_ASSETS")

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN_DIR"; mkdir -p "$GEN_DIR"
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$GEN_DIR" -F "$RES_APK"
