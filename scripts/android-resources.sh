#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into target/classes, test-only ones into
# target/test-classes), rewrites the aapt2-era forms that Debian's aapt v1 refuses, and runs aapt
# to make R (target/generated-sources/r) and the resource apk that Robolectric loads.
set -euo pipefail
aars=$1 target=$2
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work" && mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar) dir=$work/$name
  classes=$target/classes
  [[ $aar == "$aars/test/"* ]] && classes=$target/test-classes
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e 's#(<declare-styleable.*?</declare-styleable>)#(my $s=$1)=~s/<attr\s+format="[^"]*"\s+(name="android:)/<attr $1/g;$s=~s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;$s#gse' {} +
    find "$dir/res" \( -path '*/layout*/*.xml' -o -path '*/xml*/*.xml' \) -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
