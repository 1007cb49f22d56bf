#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copy-dependencies has copied every AAR
# (compile and test scope) to target/aar-files/<groupId>.<artifactId>.aar.
#  0. unzips each to target/aar/<groupId>.<artifactId>/ and patches aapt2-only syntax for aapt1
#  1. puts each AAR's classes.jar and libs/*.jar into target/classes (javac + surefire see them)
#  2. merges the libraries' manifests into the app's -> target/merged/AndroidManifest.xml
#  3. links app res + every AAR's res with Debian aapt (API 29 framework-res.apk):
#     binary resources + compiled merged manifest -> target/resources.ap_
#     R.java for the app package -> target/generated-sources/r (a Maven source root)
#  4. R for every library package: compiled here into target/classes
# Skips all of it when no input changed since the last run (incremental builds).
# usage: android-res.sh BASEDIR TARGETDIR AAPT FRAMEWORK_RES_APK
set -euo pipefail
BASE=$1; TARGET=$2; AAPT=$3; FRAMEWORK=$4
AARFILES=$TARGET/aar-files; AAR=$TARGET/aar; CLASSES=$TARGET/classes; GEN=$TARGET/generated-sources/r; STAMP=$TARGET/android-res.stamp
APPMANIFEST=$BASE/src/main/AndroidManifest.xml; APPRES=$BASE/src/main/res; APPASSETS=$BASE/src/main/assets
MANIFEST=$TARGET/merged/AndroidManifest.xml   # app manifest + library components (what Robolectric reads)
mkdir -p "$CLASSES" "$GEN"

if [ -f "$STAMP" ] && [ -f "$TARGET/resources.ap_" ] && [ -d "$GEN" ] \
   && [ -z "$(find "$AARFILES" "$APPRES" "$APPASSETS" "$APPMANIFEST" "$(dirname "$0")" -newer "$STAMP" -print -quit)" ]; then
  echo "android-res: up to date"; exit 0
fi

# 0. unpack AARs (fresh, so a removed/changed AAR leaves nothing stale)
rm -rf "$AAR"; mkdir -p "$AAR"
for f in "$AARFILES"/*.aar; do
  n=$(basename "$f" .aar); mkdir -p "$AAR/$n"; unzip -q -o "$f" -d "$AAR/$n"
done

# 0b. aapt2-only syntax in AAR values that aapt1 (v0.2, API 29) rejects:
#   <id name="x"/>                              -> <item type="id" name="x"/>
#   <attr format="..." name="android:x"/> in declare-styleable -> <attr name="android:x"/>
find "$AAR" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'
#   forward references to ids (@id/x before @+id/x, e.g. material 1.4 layouts): pre-declare every
#   @+id/x used in an AAR's res/ in res/values/aapt1-ids.xml of that AAR
for d in "$AAR"/*/; do
  [ -d "$d/res" ] || continue
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$d/res" | sed 's#@+id/##' | sort -u || true)
  [ -n "$ids" ] || continue
  mkdir -p "$d/res/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for i in $ids; do echo "  <item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > "$d/res/values/aapt1-ids.xml"
done

# 1. library classes
for d in "$AAR"/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] || continue
    # exit 11 = "an -x pattern matched nothing": fine
    unzip -qq -o "$j" -d "$CLASSES" -x 'META-INF/*' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
  done
done

# 2. manifest merge (library providers/services/receivers/meta-data/permissions)
java "$(dirname "$0")/ManifestMerger.java" "$APPMANIFEST" "$AAR" "$MANIFEST"

# 3. resources
resargs=(-S "$APPRES"); pkgs=()
for d in "$AAR"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && resargs+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # R class only for libraries that have resources (others have no R.txt content)
    [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${resargs[@]}" -A "$APPASSETS" -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$TARGET/resources.ap_"

# 4. R classes. aapt writes the full R (all ~5k ids, with 2 MB of javadoc) once per package:
#    strip the javadoc (5x smaller, javac 10x faster); compile the libraries' R here, once per
#    relink, straight into target/classes; leave only the app's R.java as a Maven source (its
#    constants are inlined into app code, e.g. "case R.id.x:", and its new mtime makes the
#    compiler plugin recompile the app after a relink).
find "$GEN" -name R.java -print0 | xargs -0 sed -i '/^[[:space:]]*\/\*\*/,/\*\//d'
apppkg=$(grep -o 'package="[^"]*"' "$APPMANIFEST" | head -1 | cut -d'"' -f2)
LIBR=$TARGET/generated-sources/r-libs; rm -rf "$LIBR"; mkdir -p "$LIBR"
(cd "$GEN" && find . -name R.java ! -path "./${apppkg//.//}/R.java" -exec cp --parents {} "$LIBR" \; -delete)
find "$LIBR" -name R.java > "$TARGET/r-libs.txt"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -encoding UTF-8 --release 8 -d "$CLASSES" @"$TARGET/r-libs.txt"
touch "$STAMP"
echo "android-res: linked $(( ${#resargs[@]} / 2 )) res dirs; R for $apppkg (source) + ${#pkgs[@]} library packages (compiled)"
