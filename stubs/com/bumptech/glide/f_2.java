package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

// Stand-in for the image loader's builder (Glide's builder under the name the app's module uses):
// it holds the decode format the loader is to prefer, starting at the library's default, for a
// module (com.bumptech.glide.d.a_2) to change.
public class f_2 {
	public DecodeFormat g = DecodeFormat.DEFAULT;
}
