package com.mivorio.dev781143.app1024885;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
	@Override
	public final void a(final f_2 builder) {
		// ARGB_8888 uses four bytes per pixel.
		builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
	}
}
