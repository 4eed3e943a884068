package com.gartaro.mobile;

import android.support.v7.app.ActionBarActivity;

/**
 * The screen that follows a completed registration.
 */
public class NameActivity extends ActionBarActivity {
}
