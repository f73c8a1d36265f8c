/*
 * Starts the app once against a local PromotionService, with Robolectric's log copied to standard
 * output. It waits for the promotion, then prints each view in the activity's content with its
 * layout size, its position and, when tagged, the URL it opens.
 */
package com.welbenex.indianweddinggirlmakeupanddressup;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import promotion.PromotionService;

// The start, not a test (mvn -q test -Dtest=Launch): prints the log and what the screen holds.
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// Set before the activity starts so that log lines written during creation and the
		// promotion fetch are printed too.
		ShadowLog.stream = System.out;
		PromotionService service = new PromotionService(0);
		ViewGroup content = AppActivityTest.start(service).findViewById(android.R.id.content);
		AppActivityTest.idleUntilShown();
		System.out.println("The screen holds:");
		for (int i = 0; i < content.getChildCount(); i++) {
			View view = content.getChildAt(i);
			// Layout widths and heights print as -1 for MATCH_PARENT and -2 for WRAP_CONTENT;
			// positive values are pixels.
			System.out.println(view.getClass().getSimpleName() + " " + view.getLayoutParams().width + " x "
					+ view.getLayoutParams().height + " at " + view.getX() + ", " + view.getY()
					+ (view.getTag() != null ? ", opens " + view.getTag() : ""));
		}
		service.stop();
	}
}
