#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in
# target/dependency/<scope> (their classes into target/classes, test scope into target/test-classes)
# and makes R for this module and each AAR with Debian's aapt.
set -e
top=$(pwd)
gen="$top/target/generated-sources/r"
mkdir -p "$gen" "$top/target/classes" "$top/target/test-classes" "$top/target/aar"
res="-S $top/src/main/res"
pkgs=""
for scope in compile runtime test; do
    [ -d "$top/target/dependency/$scope" ] || continue
    out="$top/target/classes"
    [ "$scope" = test ] && out="$top/target/test-classes"
    for aar in "$top/target/dependency/$scope"/*.aar; do
        [ -f "$aar" ] || continue
        dir="$top/target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ]; then
            # aapt v10 does not take <id name="x"/>
            find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item name="\1" type="id"/>|g' {} +
            res="$res -S $dir/res"
        fi
        if [ -s "$dir/R.txt" ]; then
            pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
    -J "$gen" -F "$top/target/app.ap_"
