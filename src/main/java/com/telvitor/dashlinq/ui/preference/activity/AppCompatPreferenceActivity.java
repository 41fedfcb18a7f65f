package com.telvitor.dashlinq.ui.preference.activity;

/**
 * Base of the gesture and message settings screens. It used to route an android.preference screen
 * through an AppCompatDelegate; BasePreferenceActivity is an AppCompatActivity already, so the
 * delegate is no longer needed and this stays a thin subclass.
 */
public abstract class AppCompatPreferenceActivity extends BasePreferenceActivity {
}
