#!/usr/bin/env bash
# Compiles the app's res/ with the libraries' res into target/resources.apk with Debian's aapt, writes the
# libraries' R classes, pins the ids of the shipped R.java and points Robolectric at the apk.
# Usage: android-res.sh <basedir> <app package>
set -euo pipefail
base=$1; pkg=$2; t=$base/target
# 1 = every symbol of R.java must be defined in res/; 0 = pin those defined and list the missing ones.
STRICT=1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
  echo "aapt or $FRAMEWORK missing: apt-get update && apt-get install -y aapt android-framework-res" >&2; exit 1
fi
rm -rf $t/aar $t/res-app $t/generated-res $t/generated-sources/r $t/r-probe
mkdir -p $t/aar $t/res-app $t/generated-res/values $t/generated-sources/r $t/r-probe $t/classes

# AARs: classes onto the class path, res/ kept for aapt.
for f in $t/aar-files/*.aar; do
  d=$t/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
done
rm -f $t/classes/META-INF/MANIFEST.MF
[ -d $base/src/main/res ] && cp -r $base/src/main/res/. $t/res-app/

# Patches for aapt v1 linking against the API-29 framework.
rm -rf $t/aar/*/res/*-v3[0-9] $t/aar/*/res/*-v[4-9][0-9]
find $t/aar/*/res $t/res-app -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' -e 's#<attr format="[^"]*"\s+(name="android:)#<attr \1#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g'
find $t/aar/*/res $t/res-app -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'

libres=(); pkgs=()
for d in $t/aar/*/; do
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then
    libres+=(-S $d/res)
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d $base/src/main/assets ] && assets=(-A $base/src/main/assets)
run_aapt() { # $1 = R output folder, $2 = apk
  aapt package -f -m --auto-add-overlay --no-crunch -M $base/src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S $t/generated-res -S $t/res-app "${libres[@]}" "${assets[@]}" --extra-packages "$extra" -J $1 -F $2
}
symbols() { # R.java -> "type name value" lines (decimal), styleables left out
  awk 'function dec(v,  n, i) { if (v !~ /^0x/) return v; n = 0
         for (i = 3; i <= length(v); i++) n = n * 16 + index("0123456789abcdef", tolower(substr(v, i, 1))) - 1
         return n }
       /static final class|public static class/ { for (i = 1; i <= NF; i++) if ($i == "class") t = $(i + 1) }
       t != "styleable" && /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
         s = $0; sub(/.*static (final )?int /, "", s); gsub(/[ ;]/, "", s); split(s, kv, "=")
         v = kv[2]
         print t, kv[1], dec(v) }' "$1" | sort
}

# Pin the shipped ids: a probe run tells which of them res/ defines.
symbols $base/src/main/java/${pkg//.//}/R.java > $t/r-shipped.txt
run_aapt $t/r-probe $t/r-probe.apk >/dev/null
symbols $t/r-probe/${pkg//.//}/R.java | awk '{ print $1, $2 }' > $t/r-defined.txt
awk 'NR == FNR { def[$1 " " $2] = 1; next } !(($1 " " $2) in def) { print $1 "/" $2 }' $t/r-defined.txt $t/r-shipped.txt > $t/r-missing.txt
if [ -s $t/r-missing.txt ]; then
  echo "R.java symbols not defined in res/: $(wc -l < $t/r-missing.txt), listed in $t/r-missing.txt" >&2
  if [ $STRICT = 1 ]; then cat $t/r-missing.txt >&2; exit 1; fi
fi
awk 'NR == FNR { def[$1 " " $2] = 1; next } ($1 " " $2) in def {
       printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2, $3
       if ($1 == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", $2 }' \
  $t/r-defined.txt $t/r-shipped.txt | { echo '<resources>'; cat; echo '</resources>'; } > $t/generated-res/values/public.xml

run_aapt $t/generated-sources/r $t/resources.apk
symbols $t/generated-sources/r/${pkg//.//}/R.java > $t/r-generated.txt
diff=$(awk 'NR == FNR { got[$1 " " $2] = $3; next } (($1 " " $2) in got) && got[$1 " " $2] != $3 { print $1 "/" $2 }' \
  $t/r-generated.txt $t/r-shipped.txt)
if [ -n "$diff" ]; then echo "aapt ids differ from R.java: $diff" >&2; exit 1; fi
rm -f $t/generated-sources/r/${pkg//.//}/R.java $t/r-probe.apk; rm -rf $t/r-probe

mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  $t/resources.apk $base/src/main/AndroidManifest.xml $pkg > $t/test-classes/com/android/tools/test_config.properties
echo "android-res: ${#pkgs[@]} AARs with resources, resources.apk $(stat -c %s $t/resources.apk) bytes"
