package com.mivorio.dev546104.app985278;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{

  @Override
  public final void a(f_2 builder)
  {
    // Prefer 32-bit ARGB_8888 pixels, four bytes each, when decoding.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
