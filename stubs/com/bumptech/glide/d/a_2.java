package com.bumptech.glide.d;

// SKELETON: issue 2.
public interface a_2 {
	void a(com.bumptech.glide.f_2 builder);
}
