#!/usr/bin/env bash
# Prepares what the Android Gradle plugin would: unpacks the AARs that Maven resolved
# (target/aar-runtime.txt, target/aar-test.txt) into the class directories, links the app's,
# Capacitor's and the AARs' resources with Debian's aapt into target/resources.ap_ (generating the
# libraries' R classes) and points Robolectric at the result through test_config.properties.
set -euo pipefail

BASE="$(cd "$(dirname "$0")/.." && pwd)"
T="$BASE/target"
CAP="$BASE/node_modules/@capacitor/android/capacitor/src/main"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAR_DIR="$T/aar"
GEN="$T/generated-sources/r"

rm -rf "$AAR_DIR" "$GEN" "$T/assets-fusionados" "$T/lstar"
mkdir -p "$AAR_DIR" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

lista() { tr ':' '\n' < "$1" | grep -v '^$' || true; }

RES_ARGS=()
PAQUETES=()
desempacar() { # $1 = aar, $2 = class directory
    local aar="$1" destino="$2" nombre dir
    nombre="$(basename "$aar" .aar)"
    dir="$AAR_DIR/$nombre"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$destino" -x 'META-INF/*' 2>/dev/null || true
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know the <id name="x"/> shorthand of newer library values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        RES_ARGS+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        PAQUETES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}

for aar in $(lista "$T/aar-runtime.txt"); do desempacar "$aar" "$T/classes"; done
for aar in $(lista "$T/aar-test.txt"); do
    grep -qF "$aar" "$T/aar-runtime.txt" || desempacar "$aar" "$T/test-classes"
done

# androidx.core 1.12 refers to android:lStar (API 31), which the API 29 framework lacks: a tiny
# package "android" declares it with its real id.
mkdir -p "$T/lstar/res/values"
cat > "$T/lstar/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
XML
cat > "$T/lstar/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
XML
aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -I "$FRAMEWORK" \
    -F "$T/lstar/lstar.apk" 2>/dev/null

# Robolectric reads assets from the resource apk only: the app's and Capacitor's are merged first.
mkdir -p "$T/assets-fusionados"
cp -r "$CAP/assets/." "$T/assets-fusionados/"
cp -r "$BASE/src/main/assets/." "$T/assets-fusionados/"

EXTRA="com.getcapacitor.android"
for p in "${PAQUETES[@]}"; do EXTRA="$EXTRA:$p"; done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -I "$FRAMEWORK" -I "$T/lstar/lstar.apk" \
    -S "$BASE/src/main/res" -S "$CAP/res" "${RES_ARGS[@]}" \
    -A "$T/assets-fusionados" \
    -J "$GEN" --extra-packages "$EXTRA" \
    -F "$T/resources.ap_" 2>&1 | grep -v "entry index" || true
test -f "$T/resources.ap_"

# The app keeps its hand-written R.java; aapt's copy only checks that no pinned id drifted.
python3 - "$GEN/com/jalnolin/app/R.java" "$BASE/src/main/java/com/jalnolin/app/R.java" <<'PY'
import re, sys
def ids(path):
    out, cur = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m: cur = m.group(1)
        m = re.search(r"public static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m: out[(cur, m.group(1))] = int(m.group(2), 0)
    return out
generado, propio = ids(sys.argv[1]), ids(sys.argv[2])
malos = [k for k, v in propio.items() if generado.get(k) != v]
if malos:
    sys.exit("R.java ids drifted from the linked resources: %s" % malos)
PY
rm "$GEN/com/jalnolin/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.jalnolin.app
PROPS
