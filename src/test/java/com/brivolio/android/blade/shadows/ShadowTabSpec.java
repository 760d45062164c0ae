package com.brivolio.android.blade.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Left empty so the real TabHost.TabSpec runs. */
@Implements(TabHost.TabSpec.class)
public class ShadowTabSpec {
}
