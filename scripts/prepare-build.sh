#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): puts the AARs' classes on the class paths, links the app's and the
# libraries' resources with Debian's aapt2 against framework-res.apk, writes the R classes of the library packages,
# checks that every id of the committed R.java is kept, writes BuildConfig and Robolectric's test_config.properties,
# and gathers the sources to compile (src/main/java and stubs/, less the files of scripts/compile-excludes.txt).
# Usage: scripts/prepare-build.sh VERSION_NAME
set -euo pipefail
cd "$(dirname "$0")/.."
VERSION_NAME="$1"
APP=com.example.remote_camera
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
SRC=$T/src-main
GEN=$T/generated-r
mkdir -p $T/classes $T/test-classes $T/aapt/lib

# 1. AAR classes: main AARs into target/classes, test-only AARs into target/test-classes.
declare -A MAIN_AAR=()
for aar in $T/aars/main/*.aar; do MAIN_AAR[$(basename "$aar")]=1; done
unpack_classes() { # aar outdir
  local stamp=$T/aapt/lib/$(basename "$1").classes
  [ -e "$stamp" ] && return 0
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    # Kotlin needs the META-INF/*.kotlin_module files; exit code 11 means nothing was left to extract.
    [ -f "$jar" ] && { unzip -qq -o "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' -d "$2" || [ $? = 11 ]; }
  done
  rm -rf "$tmp"; touch "$stamp"
}
for aar in $T/aars/main/*.aar; do unpack_classes "$aar" $T/classes; done
for aar in $T/aars/test/*.aar; do
  [ -n "${MAIN_AAR[$(basename "$aar")]:-}" ] || unpack_classes "$aar" $T/test-classes
done

# 2. Library resources (aars/test holds every AAR), compiled once per AAR; each package with resources gets
#    its own R class.
OVERLAYS=() PACKAGES=()
for aar in $T/aars/test/*.aar; do
  name=$(basename "$aar" .aar); out=$T/aapt/lib/$name
  if [ ! -e "$out.done" ]; then
    rm -rf "$out"; mkdir -p "$out"
    unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$out" 2>/dev/null || true
    if [ -d "$out/res" ]; then
      # android:lStar (API 31) is unknown to framework-res.apk (API 29).
      { grep -rl 'android:lStar' "$out/res" || true; } | xargs -r sed -i '/android:lStar/d'
      aapt2 compile --dir "$out/res" -o "$out/res.zip"
    fi
    touch "$out.done"
  fi
  [ -f "$out/res.zip" ] && OVERLAYS+=(-R "$out/res.zip")
  if [ -s "$out/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done

# The merged manifest that is linked (Robolectric reads it from the resource APK): the app's, plus the
# <application> entries of the test-only AARs (ui-test-manifest declares the ComponentActivity of compose tests).
for aar in $T/aars/test/*.aar; do
  [ -n "${MAIN_AAR[$(basename "$aar")]:-}" ] && continue
  sed -n '/<application>/,/<\/application>/p' "$T/aapt/lib/$(basename "$aar" .aar)/AndroidManifest.xml" 2>/dev/null |
    grep -v 'application>' || true
done > $T/aapt/test-entries.xml
sed -e "/<\/application>/{r $T/aapt/test-entries.xml" -e 'N}' src/main/AndroidManifest.xml > $T/test-manifest.xml

# 3. The app's resources, linked with the ids of the committed R.java pinned.
R_JAVA=src/main/java/${APP//.//}/R.java
awk -v app=$APP '
  /static final class/ { type = $5 }
  /public static int/ { name = $4; if (type == "style") gsub("_", ".", name); sub(";", "", $6);
                        printf "%s:%s/%s = 0x%08x\n", app, type, name, $6 }' "$R_JAVA" > $T/aapt/stable-ids.txt
rm -rf $T/aapt/app.zip $GEN && mkdir -p $GEN
aapt2 compile --dir src/main/res -o $T/aapt/app.zip
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt2 link -o $T/resources.ap_ -I $FRAMEWORK --manifest $T/test-manifest.xml \
  --min-sdk-version 26 --target-sdk-version 35 --auto-add-overlay --no-version-vectors --warn-manifest-validation \
  --stable-ids $T/aapt/stable-ids.txt --java $GEN \
  --extra-packages "$(IFS=:; echo "${PACKAGES[*]}")" \
  "${ASSETS[@]}" $T/aapt/app.zip "${OVERLAYS[@]}" -R $T/aapt/app.zip

# Every id of the committed R.java must come out of the link unchanged (aapt2 drops a pin whose resource is missing).
GEN_R=$GEN/${APP//.//}/R.java
awk -v app=$APP '
  /static final class/ { type = $5 }
  match($0, /int [A-Za-z0-9_]+=0x[0-9a-f]+/) { split(substr($0, RSTART + 4, RLENGTH - 4), f, "=");
    name = f[1]; if (type == "style") gsub("_", ".", name); print app ":" type "/" name " = " f[2] }' "$GEN_R" > $T/aapt/linked-ids.txt
if ! missing=$(grep -vxF -f $T/aapt/linked-ids.txt $T/aapt/stable-ids.txt); then :; else
  echo "R.java ids that the link did not keep (missing resource or other id):" >&2; echo "$missing" >&2; exit 1
fi
rm "$GEN_R"   # the app's R is the committed R.java

cat > $GEN/${APP//.//}/BuildConfig.java <<EOF
package $APP;

public final class BuildConfig {
    public static final String VERSION_NAME = "$VERSION_NAME";
}
EOF

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/$T/test-manifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
EOF

# 4. Sources to compile: src/main/java, stubs/ and the generated classes, less the excluded files.
rm -rf $SRC && mkdir -p $SRC
cp -al src/main/java/. $SRC/
[ -d stubs ] && (cd stubs && find . \( -name '*.kt' -o -name '*.java' \) -exec cp -l --parents {} ../$SRC/ \;)
cp -al $GEN/. $SRC/
{ grep -v '^\s*\(#\|$\)' scripts/compile-excludes.txt || true; } | sed 's|^src/main/java/||' | while read -r f; do rm -f "$SRC/$f"; done
