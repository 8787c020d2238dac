#!/usr/bin/env bash
# Opens the AAR and apklib dependencies that Maven copied to $1/libs, puts their classes in the
# class output $2, and runs Debian's aapt over the app's and the libraries' resources: it writes
# every R class to $1/generated-sources/r and the resource APK Robolectric reads to $1/resources.ap_.
set -eu
build=$1 classes=$2 top=$(cd "$(dirname "$0")" && pwd)
libs=$build/libs aars=$build/aars gen=$build/generated-sources
mkdir -p "$classes" "$gen/r" "$gen/apklib/com/viewpagerindicator"
res=() pkgs=()
for lib in "$libs"/*.aar "$libs"/*.apklib; do
    name=$(basename "$lib")
    dir=$aars/$name
    [ -d "$dir" ] || { mkdir -p "$dir"; unzip -q -o "$lib" -d "$dir"; }
    # support-v4's own classes.jar is empty: unzip then exits 11
    [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; }
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# Of the apklib's sources only these two compile against SDK 35
cp "$aars"/com.viewpagerindicator.library-*.apklib/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java \
    "$gen/apklib/com/viewpagerindicator/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen/r" -F "$build/resources.ap_"
