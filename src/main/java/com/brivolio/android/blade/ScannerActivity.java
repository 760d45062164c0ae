/*
 * Declares an Activity subclass with no members of its own.
 */
package com.brivolio.android.blade;

import android.app.Activity;

public class ScannerActivity extends Activity {
}
