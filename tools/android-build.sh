#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class path, compiles the app's and
# the libraries' resources with Debian's aapt (R for each package, resources.ap_ for Robolectric),
# writes Robolectric's test config and builds the empty native library that stands in for pjsua2.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/native" "$t/assets"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    rm -rf "$d"/res/*-v31*
    # aapt v1 reads an older resource syntax than the one these AARs were built with.
    for f in $(grep -rhoP '<dimen name="\K[^"]*(?=">[0-9.]*%</dimen>)' "$d/res" || true); do
      grep -rl "@dimen/$f\b" "$d/res" | xargs -r sed -i "s|@dimen/$f\b|@fraction/$f|g" || true
    done
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|\(<attr name="android:[^"]*"\) format="[^"]*"|\1|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
      -e 's|<dimen name="\([^"]*\)">\([0-9.]*\)%</dimen>|<item name="\1" type="fraction">\2%</item>|g' {} +
    find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=se.zalvanix.communicativ
PROPS
gcc -shared -fPIC -o "$t/native/libpjsua2.so" stubs/host/pjsua2.c
# The certificate of the PBX servers' stand-in (stubs/pbx), and a trust store that holds it.
if [ ! -f "$t/pbx/trust.p12" ]; then
  mkdir -p "$t/pbx"
  keytool -genkeypair -alias pbx -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
    -ext SAN=dns:api.service.example,dns:events.example -storetype PKCS12 -keystore "$t/pbx/server.p12" -storepass changeit
  keytool -exportcert -alias pbx -keystore "$t/pbx/server.p12" -storepass changeit -file "$t/pbx/pbx.crt"
  keytool -importcert -noprompt -alias pbx -file "$t/pbx/pbx.crt" -storetype PKCS12 -keystore "$t/pbx/trust.p12" -storepass changeit
fi
