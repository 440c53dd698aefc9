#!/bin/bash
# Unpacks the AARs, puts their classes beside ours, and makes R.java for the SDK and every AAR
# with the resource table that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
res=(-S src/main/res); pkgs=()
mkdir -p target/classes target/generated-sources/r
for f in target/aars/*.aar; do
  d=target/aar/$(basename "$f" .aar); rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../../../$f")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  if [ -d "$d/res" ]; then
    # this aapt reads ids only in the older <item type="id"> form
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/resources.ap_
