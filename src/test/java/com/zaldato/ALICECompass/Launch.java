package com.zaldato.ALICECompass;

import android.graphics.Bitmap;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: Robolectric, as the phone, runs SensorCompass as the launcher starts it, with an
 * orientation sensor that sends each heading of -Dheadings. Prints the direction line after each
 * and saves the screen to target/screen.png. Run with: mvn -B -q test -Dtest=Launch -Dheadings=45,90,270
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void run() throws Exception {
		SensorCompass activity = SensorCompassTest.start(true).get();
		for (String heading : System.getProperty("headings", "45,90,180,270").split(",")) {
			System.out.println(heading.trim() + ": " + SensorCompassTest.turn(activity, Float.parseFloat(heading.trim())));
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			SensorCompassTest.screen(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
