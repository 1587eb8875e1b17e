/*
 * Declares an activity that adds no behaviour to the Activity base class.
 */
package com.dalmenix.smssync;

import android.app.Activity;

public class DefaultSMSAppComposeSmsActivity extends Activity {
}
