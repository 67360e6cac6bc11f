#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after the gmavenplus step in pom.xml has unpacked
# every AAR dependency into target/aar/<groupId>/<artifactId>-<version>/.
#  1. Compiles src/main/res + all AAR res/ (+ src/main/assets) with Debian's aapt into
#     target/resources.ap_ (Robolectric's android_resource_apk). public.xml pins the app ids.
#  2. Writes the AARs' R classes (androidx.core.R, androidx.lifecycle.runtime.R, ...) into
#     target/generated-sources/aapt. The app's own R.java is checked in and is NOT replaced;
#     the build fails if it disagrees with the ids aapt actually assigned.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}; GEN=$T/generated-sources/aapt; OUT=$T/aapt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
pkg_of() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }
APP_PKG=$(pkg_of src/main/AndroidManifest.xml)
rm -rf "$GEN" "$OUT" && mkdir -p "$GEN" "$OUT"

# Debian's aapt (Android 10) predates two things that current AARs contain:
#  - the aapt2-only <id name="x"/> shorthand -> rewrite it as <item type="id" name="x"/>;
#  - framework attrs newer than its framework-res.apk (API 29): androidx.core declares
#    android:lStar (API 31). A tiny extra include package "android" declares such attrs with
#    their real ids (javap -constants -cp android-all-*.jar 'android.R$attr' | grep lStar), and
#    the specialUse foreground service type (API 34) that the manifest's services declare.
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
mkdir -p "$OUT/shim/res/values"
echo '<manifest package="android"/>' > "$OUT/shim/AndroidManifest.xml"
cat > "$OUT/shim/res/values/values.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/> <public type="attr" name="lStar" id="0x01010647"/>
  <attr name="foregroundServiceType"><flag name="specialUse" value="0x40000000"/></attr>
  <public type="attr" name="foregroundServiceType" id="0x01010599"/>
</resources>
XML
aapt package -f -x -M "$OUT/shim/AndroidManifest.xml" -S "$OUT/shim/res" -F "$OUT/android-shim.apk"

res=() pkgs=()
while read -r m; do
  [ -d "$(dirname "$m")/res" ] && res+=(-S "$(dirname "$m")/res")
  pkgs+=("$(pkg_of "$m")")
done < <(find "$T/aar" -name AndroidManifest.xml | sort)

aapt package -f --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$OUT/android-shim.apk" -I "$FRAMEWORK" -F "$T/resources.ap_" \
  -m -J "$GEN" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  --output-text-symbols "$OUT" 2> >(grep -v '^ResourceType W' >&2)  # shim warnings are noise
mv "$GEN/${APP_PKG//.//}/R.java" "$OUT/app-R.java.generated"   # keep only library R classes

# Every "public static int x = N;" of the checked-in R whose resource exists must be in aapt's
# R.txt with the same id (R.java declares more than the app uses).
sed -nE 's/.*static final class ([A-Za-z0-9_]+).*/C \1/p; s/.*static (final )?int ([A-Za-z0-9_]+) *= *([0-9]+);.*/F \2 \3/p' \
  "src/main/java/${APP_PKG//.//}/R.java" | awk '$1=="C" {t=$2} $1=="F" {printf "int %s %s 0x%08x\n", t, $2, $3}' \
  | sort > "$OUT/R.checked-in.txt"
[ -s "$OUT/R.checked-in.txt" ] || { echo "aapt.sh: no ids parsed from the checked-in R.java" >&2; exit 1; }
awk 'NR==FNR {have[$2" "$3]=1; next} ($2" "$3) in have' "$OUT/R.txt" "$OUT/R.checked-in.txt" > "$OUT/R.existing.txt"
bad=$(comm -23 "$OUT/R.existing.txt" <(sort "$OUT/R.txt"))
[ -z "$bad" ] || { echo "aapt.sh: checked-in R.java ids not produced by aapt (fix res/values/public.xml):" >&2; echo "$bad" >&2; exit 1; }
echo "aapt.sh: $(wc -l < "$OUT/R.existing.txt") pinned ids OK, ${#pkgs[@]} AARs, $(find "$GEN" -name R.java | wc -l) library R classes"
