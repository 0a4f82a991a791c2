/*
 * Checks under Robolectric that the Glide instance built for the application uses the decode
 * format set by the app's configuration module, reading Glide's private field through reflection.
 */
package com.lordalio.suarahantuseramoffline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideStartedByTheAppAppliesTheManifestModule() {
        // Glide.get builds the singleton on its first call, so the field holds whatever
        // configuration applied then.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide's own default is PREFER_RGB_565, so only the module gives ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
