package com.mivorio.dev798759.app1041014;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(f_2 builder) {
        // Asks for PREFER_ARGB_8888, four bytes per pixel, when decoding.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
