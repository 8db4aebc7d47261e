/*
 * Checks that the app's Glide module makes the builder prefer ARGB_8888 decoding, reading the
 * builder's private field by reflection after applyOptions.
 */
package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
	@Test
	public void setsTheBuilderToPreferArgb8888() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final GlideBuilder builder = new GlideBuilder(context);
		final GlideModule module = new GlideConfiguration();
		module.applyOptions(context, builder);
		// The builder keeps the format for the loader it builds and has no getter for it
		final Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
	}
}
