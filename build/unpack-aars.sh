#!/bin/bash
# Takes classes.jar and res/ out of each AAR that Maven copied: the app's AARs into
# target/classes, the test AARs (from Robolectric) into target/test-classes.
set -e
aars="$1"; target="$2"
for kind in main test; do
    [ -d "$aars/$kind" ] || continue
    if [ "$kind" = main ]; then out="$target/classes"; else out="$target/test-classes"; fi
    mkdir -p "$out"
    for aar in "$aars/$kind"/*.aar; do
        dir="${aar%.aar}"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir"; mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
        fi
        if [ -f "$dir/classes.jar" ]; then
            (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
        fi
    done
done
