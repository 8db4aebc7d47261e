package com.welvilin.elvis.ringtones;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.d.a_2;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;

public class GlideConfigurationTest {
	@Test
	public void setsTheBuilderToPreferArgb8888() {
		final f_2 builder = new f_2();
		final a_2 module = new GlideConfiguration();
		module.a(builder);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, builder.g);
	}
}
