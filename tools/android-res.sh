#!/bin/sh
# Run by mvn at generate-sources, after maven-dependency-plugin copied every AAR to <build>/aar/.
#  1. gathers src/main/java less the paths in tools/not-built.txt into <build>/java-src;
#  2. unpacks each AAR; its classes.jar (and libs/*.jar) go into <build>/classes, on every class path;
#  3. aapt over the app's and every AAR's res/: the app's R.java, R.txt and a resources apk;
#  4. each AAR's own R class (androidx.appcompat.R, ...): its R.txt names, the app's final ids;
#  3. (before aapt) tools/databinding.py: binding classes from the <layout> files;
#  5. BuildConfig, and where Robolectric finds the apk and the manifest (test_config.properties);
#  6. the game engine's stand-in (stubs/fingame) as <build>/native/libfingame.so, for this machine.
# Needs: aapt, aidl, android-framework-res, unzip, gcc, duktape-dev. Arguments: the build directory, the API server's URL,
# the video feed's two source URLs, the picture upload URL, the X5 core's address.
set -eu
cd "$(dirname "$0")/.."
B=${1:-$PWD/target}
API_BASE_URL=${2:-http://127.0.0.1:18080/}
VIDEO_SOURCE_0_URL=${3:-${API_BASE_URL}video/source0}
VIDEO_SOURCE_1_URL=${4:-${API_BASE_URL}video/source1}
UPLOAD_URL=${5:-${API_BASE_URL}game/upload}
TBS_CORE_URL=${6:-http://127.0.0.1:18093/tbs/}
GEN=$B/generated-sources/aapt
FRAMEWORK=${AAPT_FRAMEWORK:-/usr/share/android-framework-res/framework-res.apk}
manifest_package() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
APP_PKG=$(manifest_package src/main/AndroidManifest.xml)
rm -rf "$GEN" "$B/java-src"
mkdir -p "$B/classes" "$GEN" "$B/aapt" "$B/test-classes/com/android/tools" "$B/java-src"

# 1. sources: a line of not-built.txt names a file or a folder under src/main/java; # starts a comment
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's#^\./##' |
  awk 'NR == FNR { sub(/#.*/, ""); gsub(/[ \t]+$/, ""); if ($0 != "") skip[n++] = $0; next }
       { for (i = 0; i < n; i++) if ($0 == skip[i] || index($0, skip[i] "/") == 1) next; print }' \
    ../../../tools/not-built.txt - | tar -cf - -T - ) | tar -xf - -C "$B/java-src"

# the ipc interfaces (.aidl under src/main/aidl) -> Java, by Debian's aidl; one written by hand under src/main/java
# (IpcResult, which holds a class AIDL can't declare) is only declared to the others
if [ -d src/main/aidl ]; then
  grep -rl '^interface' src/main/aidl --include='*.aidl' | while read -r f; do
    j=${f#src/main/aidl/}; [ -f "src/main/java/${j%.aidl}.java" ] || echo "$f"; done | xargs aidl --lang=java -Isrc/main/aidl -o"$GEN"
fi

set --                       # collects the -S arguments
for aar in "$B"/aar/*.aar; do
  [ -f "$aar" ] || continue
  d=${aar%.aar}
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    # AARs are built with aapt2; Debian's aapt is aapt1 and links against API 29. Patch:
    #  <id name=x/> (aapt2 only) -> <item type="id">; a format on an android: attr -> dropped;
    #  android:lStar (API 31) -> a local attr whose R field has the same name (..._android_lStar);
    #  <macro name=x>v</macro> (aapt2 only) -> @macro/x inlined; a dimen given in % (a fraction) -> 0dp.
    if [ -d "$d/res" ]; then
      #  resources for API 30+ (aapt1 knows API 29) -> dropped; @id/x before its @+id/x -> @+id/x.
      find "$d/res" -maxdepth 1 -type d | grep -E -- '-v(3[0-9])' | xargs rm -rf
      cat "$d"/res/values*/*.xml 2>/dev/null | sed -n '/<macro name=/{s/[&|]/\\&/g
        s#.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*#s|@macro/\1\\b|\2|g#p}' > "$d/macros.sed"
      find "$d/res" -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' \
        -e '/<macro name=/d' -e 's#="@id/#="@+id/#g' -e 's#>[0-9.]*%</dimen>#>0dp</dimen>#' -f "$d/macros.sed" {} +
    fi
  fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$B/classes"; fi
  done
  if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
done
rm -f "$B/classes/META-INF/MANIFEST.MF"

# data binding: layouts in the <layout> form -> plain layouts in <build>/res + binding classes, BR, mappers
APP_MAPPER=no; [ -f "$B/java-src/$(echo "$APP_PKG" | tr . /)/DataBinderMapperImpl.java" ] && APP_MAPPER=yes
python3 tools/databinding.py src/main/res "$B/res" "$GEN" "$APP_PKG" "$APP_MAPPER"

if [ -d src/main/assets ]; then set -- "$@" -A src/main/assets; fi
# The app's res/ comes first: the first -S wins where two define the same resource.
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S "$B/res" "$@" \
  -I "$FRAMEWORK" -J "$GEN" --output-text-symbols "$B/aapt" -F "$B/resources.ap_"

# Library R classes: only each library's own symbols (R.txt), with the ids aapt gave the app.
rm -rf "$B/aapt/lib"; mkdir -p "$B/aapt/lib"
for aar in "$B"/aar/*.aar; do
  d=${aar%.aar}
  if [ -s "$d/R.txt" ]; then cat "$d/R.txt" >> "$B/aapt/lib/$(manifest_package "$d/AndroidManifest.xml")"; fi
done
for f in "$B"/aapt/lib/*; do
  [ -f "$f" ] || continue
  pkg=$(basename "$f")
  [ "$pkg" = "$APP_PKG" ] && continue
  mkdir -p "$GEN/$(echo "$pkg" | tr . /)"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); id[$2 " " $3] = v; next }
    !(($2 " " $3) in id) || seen[$2 " " $3]++ { next }
    { body[$2] = body[$2] "    public static final " $1 " " $3 " = " id[$2 " " $3] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (t in body) print "  public static final class " t " {\n" body[t] "  }"
          print "}" }' "$B/aapt/R.txt" "$f" > "$GEN/$(echo "$pkg" | tr . /)/R.java"
done

# BuildConfig, as the Android build would write it
VERSION_NAME=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
VERSION_CODE=$(sed -n 's/.*android:versionCode="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
mkdir -p "$GEN/$(echo "$APP_PKG" | tr . /)"
cat > "$GEN/$(echo "$APP_PKG" | tr . /)/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$APP_PKG";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google";
  public static final int VERSION_CODE = $VERSION_CODE;
  public static final String VERSION_NAME = "$VERSION_NAME";
  public static final String API_BASE_URL = "$API_BASE_URL";
  public static final String VIDEO_SOURCE_0_URL = "$VIDEO_SOURCE_0_URL";
  public static final String VIDEO_SOURCE_1_URL = "$VIDEO_SOURCE_1_URL";
  public static final String UPLOAD_URL = "$UPLOAD_URL";
  public static final String TBS_CORE_URL = "$TBS_CORE_URL";
}
JAVA

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$B/resources.ap_
android_custom_package=$APP_PKG
PROPS

# 6. the game engine's stand-in, a JNI library for this machine (x86 or Arm), against the JDK's headers
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$B/native"
gcc -shared -fPIC -O1 -I"$JDK/include" -I"$JDK/include/linux" -o "$B/native/libfingame.so" stubs/fingame/fingame.c -lduktape
