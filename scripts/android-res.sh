#!/usr/bin/env bash
# Maven runs this at generate-sources. Usage: android-res.sh <basedir> <build-dir> <android-package> [extra R pkgs a:b]
# 1. unzips each AAR listed by dependency:build-classpath (target/aar/{main,test}-aars.txt, tree order);
#    classes.jar + libs/*.jar go into target/classes (main AARs) or target/test-classes (test AARs);
# 2. aapt: src/main/res first, then every AAR res/ (first -S wins) + src/main/assets
#    -> target/generated-sources/aapt/**/R.java (app package + library packages whose classes use their R)
#    -> target/resources.ap_ ;
# 3. writes com/android/tools/test_config.properties (Robolectric binary resources).
# Skipped when its inputs are unchanged. ANDROID_RES_VERBOSE=1 prints the aapt command.
set -euo pipefail
BASEDIR=$(cd "$1" && pwd); TARGET=$2; APP_PKG=$3; FORCED_R=${4:-}
AAPT=${AAPT:-aapt}; FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml; RES=$BASEDIR/src/main/res; ASSETS=$BASEDIR/src/main/assets
AAR_DIR=$TARGET/aar; GEN=$TARGET/generated-sources/aapt; APK=$TARGET/resources.ap_; STAMP=$AAR_DIR/.stamp
TEST_CONFIG=$TARGET/generated-test-resources/robolectric/com/android/tools/test_config.properties
command -v "$AAPT" >/dev/null || { echo "android-res.sh: no $AAPT (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: no $FRAMEWORK_RES (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: no unzip (apt-get install unzip)" >&2; exit 1; }

FP=$({ cat "$AAR_DIR"/main-aars.txt "$AAR_DIR"/test-aars.txt 2>/dev/null; echo "$APP_PKG $FORCED_R $AAPT"
       find "$MANIFEST" "$RES" "$ASSETS" "$0" "$FRAMEWORK_RES" -type f -printf '%p %s %T@\n' 2>/dev/null | sort; } | md5sum)
if [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$FP" ] && [ -f "$APK" ] && [ -f "$TEST_CONFIG" ] && [ -d "$GEN" ] \
   && [ -f "$TARGET/classes/.aar-classes" ] && [ -f "$TARGET/test-classes/.aar-classes" ]; then exit 0; fi
rm -f "$STAMP"

unpack() {  # <list-file> <subdir> <classes-dir>
  local list=$1 sub=$2 classes=$3 i=0 aar d j
  rm -rf "${AAR_DIR:?}/$sub"; mkdir -p "$AAR_DIR/$sub" "$classes"; : > "$AAR_DIR/$sub.order"
  for aar in $( [ -s "$list" ] && tr ':' ' ' < "$list" ); do
    i=$((i + 1)); d=$AAR_DIR/$sub/$(printf '%02d-%s' "$i" "$(basename "$aar" .aar)")  # numbered: 2 AARs are runtime-1.1.1
    mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$classes"; fi; done
    rm -f "$classes/META-INF/MANIFEST.MF"; echo "$d" >> "$AAR_DIR/$sub.order"
  done
  touch "$classes/.aar-classes"
}
unpack "$AAR_DIR/main-aars.txt" main "$TARGET/classes"
unpack "$AAR_DIR/test-aars.txt" test "$TARGET/test-classes"

add_pkg() { case " ${EXTRA[*]:-} " in *" $1 "*) ;; *) EXTRA+=("$1") ;; esac; }
RES_ARGS=(-S "$RES"); EXTRA=()
while read -r d; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -f "$d/classes.jar" ] || continue
  # AARs ship no R class; their code reads <pkg>.R fields. No grep -q: under pipefail, grep quitting early
  # kills unzip with SIGPIPE and a match would count as a failure.
  if unzip -p "$d/classes.jar" | grep -a "$(echo "$pkg" | tr . /)/R\\$" >/dev/null; then add_pkg "$pkg"; fi
done < "$AAR_DIR/main.order"
for pkg in ${FORCED_R//:/ }; do add_pkg "$pkg"; done

ARGS=(package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" -J "$GEN" -F "$APK")
[ -d "$ASSETS" ] && ARGS+=(-A "$ASSETS")
[ ${#EXTRA[@]} -gt 0 ] && ARGS+=(--extra-packages "$(IFS=:; echo "${EXTRA[*]}")")
rm -rf "$GEN"; mkdir -p "$GEN"; rm -f "$APK"
[ "${ANDROID_RES_VERBOSE:-0}" = 1 ] && echo "$AAPT ${ARGS[*]}"
"$AAPT" "${ARGS[@]}"

mkdir -p "$(dirname "$TEST_CONFIG")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$MANIFEST" "$APK" "$APP_PKG" > "$TEST_CONFIG"
echo "$FP" > "$STAMP"
echo "android-res.sh: $(wc -l < "$AAR_DIR/main.order") main + $(wc -l < "$AAR_DIR/test.order") test AARs; R: $APP_PKG ${EXTRA[*]:-}"

