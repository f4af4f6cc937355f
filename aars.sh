#!/usr/bin/env bash
# Maven puts no AAR on a class path: unzip each AAR that target/aars.txt lists, put its classes in target/classes,
# and let aapt make the R classes (into $1) and target/resources.ap_ from the app's res and each AAR's res.
set -e
rm -rf target/aar "$1" && mkdir -p target/aar target/classes "$1"
res=(-S src/main/res) pkgs=()
for aar in $(tr ':' ' ' < target/aars.txt); do
  d=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$1" -F target/resources.ap_
