#!/usr/bin/env bash
# Puts the AARs' classes into target/classes and makes R and the resource apk with Debian's aapt.
set -e
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/classes $T/gen $T/aar
res=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] || continue
  # aapt v1 does not read these aapt2 forms.
  find "$d/res" -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<(id|font) name=#<item type="\1" name=#g; s#</(id|font)>#</item>#g' \
    -e 's#(<attr [^>]*)format="[^"]*"([^>]*name="android:)#\1\2#g; s#(<attr [^>]*name="android:[^>]*)format="[^"]*"#\1#g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/gen -F $T/res.apk
sed -i 's/public static final class/public static class/' $T/gen/de/torralix/fleetbutler/R.java
# Library code reads its own package's R: each gets one whose classes extend the app's.
for d in $T/aar/*; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  mkdir -p $T/gen/${pkg//.//}
  { echo "package $pkg; public final class R {"
    for t in $(awk '{print $2}' "$d/R.txt" | sort -u); do echo "public static class $t extends de.torralix.fleetbutler.R.$t {}"; done
    echo "}"; } > $T/gen/${pkg//.//}/R.java
done
