package com.bumptech.glide.d;

// Stand-in for the image loader's module interface: the loader's host hands each module its
// builder (com.bumptech.glide.f_2) to configure before the loader is built.
public interface a_2 {
	void a(com.bumptech.glide.f_2 builder);
}
