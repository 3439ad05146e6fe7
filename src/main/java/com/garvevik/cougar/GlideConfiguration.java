/*
 * Glide module that makes Glide prefer full 32-bit ARGB_8888 bitmaps for decoding and registers no
 * extra components.
 */
package com.garvevik.cougar;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

// Decode images with the ARGB_8888 format
public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
