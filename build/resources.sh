#!/usr/bin/env bash
# Puts the AAR classes on the class path, merges the resources with aapt and writes the R classes
# and the resources apk that Robolectric reads. Run by Maven in generate-sources (pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar/x
rm -rf "$X" $T/res-apk $T/classes/META-INF/services $T/test-classes/META-INF/services
mkdir -p "$X" $T/classes $T/test-classes $T/res-apk/assets $T/generated-sources/r

# Support and android.arch first, so that the androidx copy of a class wins.
ordered() { ls "$1"/com.android.support.*.aar "$1"/android.arch.*.aar 2>/dev/null
            ls "$1"/*.aar | grep -v -e '/com\.android\.support\.' -e '/android\.arch\.' || true; }
unpack() { # aar, classes dir
  local d=$X/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2" -x 'META-INF/*' || [ $? = 11 ]
    # Service registrations (ACRA finds its sender plugins so) are merged, not overwritten.
    rm -rf "$X/services" && unzip -qo "$j" 'META-INF/services/*' -d "$X/services" 2>/dev/null || true
    for f in "$X"/services/META-INF/services/*; do
      [ -f "$f" ] && mkdir -p "$2/META-INF/services" && cat "$f" >> "$2/META-INF/services/$(basename "$f")"
    done
  done
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/res-apk/assets/
  return 0
}
MAIN=(); for a in $(ordered $T/aar/main-files); do unpack "$a" $T/classes; MAIN+=("$a"); done
for a in $(ls $T/aar/test-files/*.aar 2>/dev/null); do unpack "$a" $T/test-classes; done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/res-apk/assets/

# -S order is precedence: the app, then the other AARs, then support and android.arch.
RES=(src/main/res)
for a in $(ls $T/aar/main-files/*.aar | grep -v -e '/com\.android\.support\.' -e '/android\.arch\.'); do
  d=$X/$(basename "$a" .aar)/res; [ -d "$d" ] && RES+=("$d"); done
for a in $(ls $T/aar/main-files/com.android.support.*.aar $T/aar/main-files/android.arch.*.aar 2>/dev/null); do
  d=$X/$(basename "$a" .aar)/res; [ -d "$d" ] && RES+=("$d"); done
java build/MergeAttrs.java "${RES[@]}"
S=(); for d in "${RES[@]}"; do S+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${S[@]}" -A $T/res-apk/assets \
  -J $T/generated-sources/r -F $T/res-apk/resources.ap_ --output-text-symbols $T/res-apk

# One R for the app; every library package gets a small R that inherits its fields.
APP=$T/generated-sources/r/com/telvitor/dashlinq/R.java
sed -i 's/public static final class/public static class/' "$APP"
KINDS=$(grep -o 'public static class [a-z_]*' "$APP" | awk '{print $4}')
PKGS=$(for m in "$X"/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m"; done)
for p in $PKGS com.telvitor.core com.telvitor.utils com.telvitor.drawer com.telvitor.statusbar \
         com.telvitor.vline com.google.android.gms; do
  [ "$p" = com.telvitor.dashlinq ] && continue
  f=$T/generated-sources/r/${p//.//}/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $p;"; echo "public final class R {"
    for k in $KINDS; do echo "  public static final class $k extends com.telvitor.dashlinq.R.$k {}"; done
    echo "}"; } > "$f"
done
