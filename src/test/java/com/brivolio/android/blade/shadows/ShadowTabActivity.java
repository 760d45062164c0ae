package com.brivolio.android.blade.shadows;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;

/** Left empty so the real TabActivity runs (Robolectric's own shadow only records tabs). */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivityGroup {
}
