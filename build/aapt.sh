#!/bin/bash
# Makes R (target/generated-sources/r) and the resources apk (target/resources.ap_) with aapt
# from src/main/res, src/main/assets and the library AARs' res.
set -e
base="$1"; aars="$2"; target="$3"; framework="$4"
mkdir -p "$target/generated-sources/r"
libres=()
for lib in com.android.support.appcompat-v7 com.android.support.recyclerview-v7 \
           com.android.support.coordinatorlayout com.android.support.support-compat \
           com.android.support.support-media-compat; do
    libres+=(-S "$aars/main/$lib/res")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${libres[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
