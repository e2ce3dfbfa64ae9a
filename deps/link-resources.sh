#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar-files, rewrites their resources so that Debian's
# aapt (v1) reads them, links them with the app's own resources into target/app.ap_ and writes the
# R classes (the app's packages and each AAR's) to target/generated-sources/r. The AARs' classes
# and bundled jars are merged into target/aar-classes.jar for the app module's class path.
set -euo pipefail
T=target
APP=../src/main
# Packages whose R the app's code imports; the manifest's package is com.talronor.player.
APP_PACKAGES="app:common:app.common:ch.talronor.tv:app.guidetv:theme"

# Up to date: nothing changed since the last link.
if [ -f $T/app.ap_ ] && [ -f $T/aar-classes.jar ] && [ -z "$(find $APP/res $APP/AndroidManifest.xml pom.xml link-resources.sh -newer $T/app.ap_ | head -1)" ]; then
  exit 0
fi

rm -rf $T/aars $T/generated-sources/r $T/merged-classes
mkdir -p $T/aars $T/generated-sources/r $T/merged-classes
res_args=()
packages=$APP_PACKAGES
for aar in $T/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/merged-classes
  for lib in "$dir"/libs/*.jar; do
    [ -f "$lib" ] && unzip -q -o "$lib" -d $T/merged-classes
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows the API 29 framework: drop folders for API 30 and above, and attributes of API 31 (lStar).
    find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v([3-9][0-9]|[1-9][0-9]{2,})' -exec rm -rf {} +
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's/<id name="/<item type="id" name="/g; s/\s*<attr name="android:lStar"\s*\/>//g; s/(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g; s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:)/$1$2/g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
# One R a package: drop repeated names.
packages=$(echo "$packages" | tr ':' '\n' | awk 'NF && !seen[$0]++' | paste -sd: -)

aapt package -f -m --auto-add-overlay \
  -J $T/generated-sources/r \
  -M $APP/AndroidManifest.xml \
  -S $APP/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -F $T/app.ap_

rm -f $T/merged-classes/META-INF/MANIFEST.MF
(cd $T/merged-classes && jar cf ../aar-classes.jar .)
