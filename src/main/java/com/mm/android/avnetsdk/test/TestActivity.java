/*
 * Declares an empty Android Activity subclass that adds no behaviour of its own.
 */
package com.mm.android.avnetsdk.test;

import android.app.Activity;

public class TestActivity extends Activity {
}
