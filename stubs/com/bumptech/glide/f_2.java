package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

// SKELETON: issue 2.
public class f_2 {
	public DecodeFormat g;
}
