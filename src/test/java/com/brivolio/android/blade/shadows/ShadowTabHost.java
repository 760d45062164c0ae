package com.brivolio.android.blade.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Left empty so the real TabHost builds its tabs. */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {
}
