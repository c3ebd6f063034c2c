#!/bin/sh
# Called by the pom (exec-maven-plugin, phase generate-sources) from the project root,
# after maven-dependency-plugin copied every AAR to target/aar/main/ and target/aar/test/.
#  1. unpacks each AAR; its classes.jar goes into target/classes (main) or target/test-classes (test)
#  2. runs Debian's aapt once over src/main/res + every main AAR's res/, making
#     target/generated-sources/r/**/R.java (app package + each AAR's package, same ids) and
#     target/resources.ap_ (resources.arsc, compiled XML, PNGs, manifest) for Robolectric.
set -eu
T="$PWD/target"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android-res.sh: run first: apt-get install -y aapt android-framework-res" >&2; exit 1; }

set --          # collects "-S <aar>/res" arguments
pkgs=""         # collects AAR packages for --extra-packages
for kind in main test; do
  classes="$T/classes"; [ $kind = test ] && classes="$T/test-classes"
  mkdir -p "$classes"
  for aar in "$T/aar/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$aar" classes.jar AndroidManifest.xml res)
    [ -f "$d/classes.jar" ] && (cd "$classes" && jar xf "$d/classes.jar")
    [ $kind = main ] || continue
    if [ -d "$d/res" ]; then
      # aapt (v1) does not know aapt2's <id name="x"/> shorthand in values XML
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' {} +
      set -- "$@" -S "$d/res"
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$p"
  done
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" \
  -I "$FW" --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
