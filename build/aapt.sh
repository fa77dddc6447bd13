#!/usr/bin/env bash
# Runs in Maven's generate-sources phase, after the aars are copied into target/aars and target/test-aars:
# unpacks each, puts its classes where javac and surefire see them, then has aapt write R for the app and every library
# and the resource package (target/app.ap_) that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar-res
for aar in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir=${aar%.aar}
  case $dir in $t/test-aars/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$out/.${dir##*/}" ] && continue
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d $out >/dev/null 2>&1 || [ $? = 11 ]; }
  done
  touch "$out/.${dir##*/}"
done
res=() packages=()
for dir in $t/aars/*/; do
  dir=${dir%/}
  [ -d "$dir/res" ] || continue
  name=$(basename "$dir")
  copy=$t/aar-res/$name
  rm -rf "$copy" && cp -r "$dir/res" "$copy"
  # aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar (API 31).
  find "$copy" -name '*.xml' -path '*values*' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$copy")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
rm -f $t/app.ap_
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/app.ap_ \
  --extra-packages "$extra" 2>&1 | grep -v 'nothing matches overlay file\|^$' || true
[ -f $t/app.ap_ ] || { echo "aapt failed" >&2; exit 1; }
# core's ColorStateListInflaterCompat reads ColorStateListItem_android_lStar, which the lStar line above took away.
grep -rl 'ColorStateListItem_lStar' $t/generated-sources/r | while read -r r; do
  grep -q 'ColorStateListItem_android_lStar' "$r" ||
    sed -i 's/\(.*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/' "$r"
done
