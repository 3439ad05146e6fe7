package com.garvevik.cougar;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

// Decode images with the ARGB_8888 format
public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        // Only this one value is set, and the builder is otherwise left untouched.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
