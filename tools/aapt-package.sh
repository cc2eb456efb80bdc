#!/bin/bash
# Compile the app's resources together with every unpacked AAR's res/ using Debian's aapt (v1),
# the way a Gradle build would, and prepare what Robolectric needs (binary resources mode).
#
# usage: aapt-package.sh --manifest FILE --res DIR [--assets DIR] --aars DIR [--aars DIR ...]
#                        --framework framework-res.apk --namespace PKG --out TARGET_DIR
# writes  TARGET/generated-sources/aapt/<pkg>/R.java   for PKG and every library package that has an R.txt
#         TARGET/robolectric/resources.ap_          (resources.arsc + compiled manifest + res + assets)
#         TARGET/generated-test-resources/robolectric/com/android/tools/test_config.properties
# Skips the work when no input is newer than the last run.
set -euo pipefail
manifest= res= assets= framework= namespace= out=; aars=()
while [ $# -gt 0 ]; do
  case $1 in
    --manifest) manifest=$2;; --res) res=$2;; --assets) assets=$2;; --aars) aars+=("$2");;
    --framework) framework=$2;; --namespace) namespace=$2;; --out) out=$2;;
    *) echo "aapt-package.sh: unknown option $1" >&2; exit 2;;
  esac; shift 2
done
command -v aapt >/dev/null || { echo "aapt-package.sh: aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "aapt-package.sh: $framework missing: apt-get install android-framework-res" >&2; exit 1; }

gen=$out/generated-sources/aapt
apk=$out/robolectric/resources.ap_
cfg=$out/generated-test-resources/robolectric/com/android/tools/test_config.properties
stamp=$out/robolectric/.aapt-stamp
mkdir -p "$gen" "$(dirname "$apk")" "$(dirname "$cfg")"

# Library roots: folders unpack-aars.sh marked; res/ folders that hold files; packages with an R.txt.
libs=()
for a in "${aars[@]}"; do
  [ -d "$a" ] && while IFS= read -r m; do libs+=("$(dirname "$m")"); done < <(find "$a" -name .unpacked | sort)
done
inputs=("$manifest" "$res" "${libs[@]}" "$0" "$(dirname "$0")/r-java.awk")
[ -n "$assets" ] && [ -d "$assets" ] && inputs+=("$assets")
if [ -f "$stamp" ] && [ -f "$apk" ] && [ -f "$cfg" ] && [ -z "$(find "${inputs[@]}" -newer "$stamp" -print -quit)" ] \
   && [ "$(cat "$stamp")" = "${libs[*]}" ]; then
  echo "aapt-package: up to date"; exit 0
fi

sargs=(-S "$res"); rlibs=()
for d in "${libs[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then sargs+=(-S "$d/res"); fi
  [ -s "$d/R.txt" ] && rlibs+=("$d")
done

# assets: the app's, then every library's (first one wins)
asm=$out/robolectric/assets; rm -rf "$asm"; mkdir -p "$asm"
for d in "$assets" "${libs[@]/%//assets}"; do
  [ -n "$d" ] && [ -d "$d" ] && cp -rn "$d"/. "$asm"/ 2>/dev/null || true
done

rm -rf "$gen"; mkdir -p "$gen"
# R.java for the namespace holds every resource (app + libraries), as with Gradle's non-namespaced R.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" -I "$framework" "${sargs[@]}" -A "$asm" \
  -J "$gen" --custom-package "$namespace" --output-text-symbols "$out/robolectric" \
  -F "$apk.tmp"
mv -f "$apk.tmp" "$apk"

# R.java for each library package: only the symbols of that library's R.txt, with the app's values
# (aapt's own --extra-packages would copy the whole R into each of ~60 packages: 130 MB of source).
declare -A rtxt=()
for d in "${rlibs[@]}"; do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$namespace" ] && rtxt[$p]="${rtxt[$p]:-} $d/R.txt"
done
for p in "${!rtxt[@]}"; do
  mkdir -p "$gen/${p//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$p" -f "$(dirname "$0")/r-java.awk" "$out/robolectric/R.txt" ${rtxt[$p]} > "$gen/${p//.//}/R.java"
done
extra=("${!rtxt[@]}")

# What Robolectric 4.18.1 reads (org.robolectric.internal.DefaultManifestFactory): these three keys.
cat > "$cfg" <<PROPS
android_merged_manifest=$(readlink -f "$manifest")
android_resource_apk=$(readlink -f "$apk")
android_custom_package=$namespace
PROPS
echo "${libs[*]}" > "$stamp"
echo "aapt-package: $((${#sargs[@]} / 2)) res folders, R for $namespace + ${#extra[@]} library packages -> $apk"
