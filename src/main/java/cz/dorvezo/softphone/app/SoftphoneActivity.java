package cz.dorvezo.softphone.app;

import cz.dorvezo.app.Activity;

/**
 * Base of the softphone's own screens.
 */
public class SoftphoneActivity extends Activity {
}
