#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test}: their classes go to
# target/classes (test-only ones to target/test-classes), their res/ to aapt, which writes R for the app and
# for every library package, and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r
res=(); pkgs=()
unpack() { # aar, classes dir
    local name; name=$(basename "$1" .aar)
    local dir=$t/aar/$name
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$j" && rm -rf META-INF)
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
}
for a in $t/aars/main/*.aar; do unpack "$a" $t/classes; done
for a in $t/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$a")" ] || unpack "$a" $t/test-classes
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
rm -rf $t/aars
