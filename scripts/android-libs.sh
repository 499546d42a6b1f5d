#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AndroidX and Firebase AARs that Maven copied
# to target/aars, puts their classes into target/classes, compiles their resources together with
# the app's through Debian's aapt into target/resources.ap_ (read by Robolectric) with the R
# classes of their packages in target/generated-sources/r, and makes the backend stand-in's
# certificate (target/backend.p12, also the tests' trust store).
set -eu
cd "$1"
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(); paquetes=()
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $t/classes; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 reads <item type="id" name="x"/> but not the shorthand <id name="x"/>.
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$d/res")
    paquetes+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -F $t/resources.ap_
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm $t/generated-sources/r/com/rennelix/sismover/R.java
if [ ! -f $t/backend.p12 ]; then
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore $t/backend.p12 -storepass sismover -dname CN=backend-alertas.example \
    -ext SAN=dns:backend-alertas.example,dns:app-host.example,dns:actualizaciones.example >/dev/null 2>&1
fi
