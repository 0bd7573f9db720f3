#!/bin/sh
# Unpacks the AARs that Maven resolved (target/aars-*.txt) and runs aapt over the app's resources
# and theirs: R classes for the app and every AAR package, and target/app.ap_ for Robolectric.
set -e
T=target
rm -rf $T/aars $T/assets
mkdir -p $T/aars $T/assets $T/classes $T/test-classes $T/generated-sources/r
RES="-S src/main/res"
PKGS=""

# unpack LIST CLASSES: each AAR's classes (and libs/*.jar) go into the CLASSES folder
unpack() {
    for aar in $(tr ':' ' ' < "$1"); do
        dir=$T/aars/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2" -x 'META-INF/*'; fi
        done
        if [ "$2" = "$T/classes" ]; then
            if [ -d "$dir/res" ]; then RES="$RES -S $dir/res"; fi
            if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." $T/assets/; fi
            PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        fi
    done
}
unpack $T/aars-main.txt $T/classes
unpack $T/aars-test.txt $T/test-classes

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(echo $PKGS | tr ' ' ':')" -J $T/generated-sources/r -F $T/app.ap_
