#!/usr/bin/env bash
# Prepares the Android side of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AndroidX AARs that maven-dependency-plugin copied to target/aars, puts their classes
# on the class paths (main AARs in target/classes, test AARs in target/test-classes), and links the
# app's and the libraries' resources with Debian's aapt into target/resources.ap_ (what Robolectric
# loads) plus the libraries' R classes in target/generated-sources/r. The app's own R.java is
# hand-written in src/main/java, so aapt's copy of it is dropped.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/aar-x $GEN $T/manifest

unpack() { # $1 = aar folder, $2 = class output
  for aar in "$1"/*.aar; do
    local d=$T/aar-x/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && (cd "$d" && jar xf "$(realpath -m "../../../$aar")")
      # aapt v1 can't read these forms found in AndroidX resources.
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"/d' -e 's#android:lStar="[^"]*"##g' {} +
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$2" && jar xf "$(realpath "../../$j")")
    done
  done
  rm -rf "$2/META-INF/versions" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA "$2/module-info.class"
}

stamp=$T/android-prep.stamp
if [ ! -f $stamp ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $stamp | head -1)" ]; then
  unpack $T/aars/main $T/classes
  unpack $T/aars/test $T/test-classes

  # The manifest aapt links: aapt v1 rejects foregroundServiceType="specialUse"; the tests' hosting
  # activity (ui-test-manifest's ComponentActivity) is declared as the merged test manifest would.
  sed -e 's/ android:foregroundServiceType="specialUse"//' \
      -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
      src/main/AndroidManifest.xml > $T/manifest/AndroidManifest.xml

  res=() pkgs=()
  for d in $T/aar-x/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay --no-version-vectors -M $T/manifest/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I $FW --extra-packages "$extra" -J $GEN -F $T/resources.ap_
  rm -f $GEN/com/valdavio/alertapagos/R.java
  touch $stamp
fi
