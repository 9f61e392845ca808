#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs it copied to target/aar, puts their classes beside
# the app's, packs all resources with aapt into target/resources.ap_ (for Robolectric) and compiles
# the libraries' R classes. The app's own R is src/main/java/.../R.java: the generated one goes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target res=(-S src/main/res) pkgs=()
rm -rf "$t/aar-x" "$t/r"
mkdir -p "$t/classes" "$t/r"
for aar in "$t"/aar/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    if [ -f "$d/classes.jar" ]; then (cd "$t/classes" && jar xf "$d/classes.jar"); fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$t/r/com/alvivio/yonetim/R.java"
find "$t/r" -name R.java | xargs javac -nowarn -d "$t/classes"
