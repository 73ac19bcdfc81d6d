#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, makes their res readable by Debian's aapt (v1),
# links app + library resources into resources.ap_ (+ R.java for every package) and writes the
# class path of the AAR jars to aar/classpath.properties.
# Usage: aars.sh <basedir> <build directory> <app package>
set -euo pipefail
BASE=$1; T=$2; PKG=$3
AAR=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$AAR"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

# Names the framework knows (type/name), for rewriting library res.
if [ ! -s "$AAR/framework-names.txt" ]; then
  aapt dump resources "$FW" | sed -n 's/.* android:\([a-z]*\/[A-Za-z0-9_.]*\):.*/\1/p' | sort -u > "$AAR/framework-names.txt"
fi

names() { for f in "$1"/*.aar; do [ -e "$f" ] && basename "$f" .aar; done; true; }
names "$T/aars/main" > "$AAR/main.list.new"
names "$T/aars/all" > "$AAR/all.list.new"
changed=0
if ! cmp -s "$AAR/all.list.new" "$AAR/all.list" 2>/dev/null || ! cmp -s "$AAR/main.list.new" "$AAR/main.list" 2>/dev/null; then changed=1; fi

# Unpack new AARs, each to its own folder; fix its res for aapt v1.
while read -r n; do
  [ -n "$n" ] || continue
  if [ ! -f "$AAR/$n/.done" ]; then
    rm -rf "$AAR/$n"; mkdir -p "$AAR/$n"
    unzip -q -o "$T/aars/all/$n.aar" -d "$AAR/$n"
    if [ -d "$AAR/$n/res" ]; then python3 "$BASE/scripts/fixres.py" "$AAR/framework-names.txt" "$AAR/$n/res"; fi
    touch "$AAR/$n/.done"; changed=1
  fi
done < "$AAR/all.list.new"
# Drop folders of AARs no longer listed (version bumps).
for d in "$AAR"/*/; do
  n=$(basename "$d")
  case $n in test-manifest) continue;; esac
  grep -qxF "$n" "$AAR/all.list.new" || { rm -rf "$d"; changed=1; }
done
mv "$AAR/main.list.new" "$AAR/main.list"; mv "$AAR/all.list.new" "$AAR/all.list"
# copy-dependencies never deletes: clear the copies so old versions leave nothing behind.
rm -rf "$T/aars"

# Manifest linked into resources.ap_ (what Robolectric reads): the app's, plus ComponentActivity for
# createComposeRule() (nothing merges library manifests here).
mkdir -p "$AAR/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  "$BASE/src/main/AndroidManifest.xml" > "$AAR/test-manifest/AndroidManifest.xml.new"
cmp -s "$AAR/test-manifest/AndroidManifest.xml.new" "$AAR/test-manifest/AndroidManifest.xml" 2>/dev/null \
  && rm "$AAR/test-manifest/AndroidManifest.xml.new" \
  || { mv "$AAR/test-manifest/AndroidManifest.xml.new" "$AAR/test-manifest/AndroidManifest.xml"; changed=1; }

R=$T/generated-sources/r
if [ $changed = 1 ] || [ ! -f "$T/resources.ap_" ] || [ ! -d "$R" ] \
   || [ -n "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" -newer "$T/resources.ap_" -print -quit)" ]; then
  args=(); extra=()
  while read -r n; do
    [ -n "$n" ] || continue
    [ -d "$AAR/$n/res" ] && args+=(-S "$AAR/$n/res")
    if [ -s "$AAR/$n/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$AAR/$n/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && extra+=("$p")
    fi
  done < "$AAR/main.list"
  extras=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)
  rm -rf "$R"; mkdir -p "$R"
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$AAR/test-manifest/AndroidManifest.xml" -S "$BASE/src/main/res" "${args[@]}" \
    -I "$FW" -J "$R" -F "$T/resources.ap_.tmp" --extra-packages "$extras" --custom-package "$PKG"
  mv "$T/resources.ap_.tmp" "$T/resources.ap_"
fi

# Class path of AAR jars: main (compile) and all (tests).
jars() { while read -r n; do [ -n "$n" ] || continue; ls "$AAR/$n/classes.jar" "$AAR/$n"/libs/*.jar 2>/dev/null || true; done < "$1"; }
{
  echo "h6.aar.main=$(jars "$AAR/main.list" | paste -sd: -)"
  echo "h6.aar.all=$(jars "$AAR/all.list" | paste -sd: -)"
  echo "h6.aar.allcomma=$(jars "$AAR/all.list" | paste -sd, -)"
} > "$AAR/classpath.properties"
