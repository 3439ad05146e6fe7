/*
 * Checks that the app-wide Glide instance prefers ARGB_8888 decoding, reading Glide's private
 * decodeFormat field by reflection since it is not otherwise readable.
 */
package com.garvevik.cougar;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        final Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        final Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
