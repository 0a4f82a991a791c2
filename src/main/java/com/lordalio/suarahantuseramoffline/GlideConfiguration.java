package com.lordalio.suarahantuseramoffline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images prefer the full 32-bit ARGB_8888 format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
