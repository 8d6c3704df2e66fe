package com.zaldato.ALICECompass;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen, opened from the compass screen's Info menu: shows the about text.
 */
public class About extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
