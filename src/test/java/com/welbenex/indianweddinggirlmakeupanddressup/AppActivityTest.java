/*
 * Robolectric tests of AppActivity's promotion and sharing, each against a fresh PromotionService
 * on a free local port. start writes that port's address into the static AppActivity.URL before
 * the activity is built. AppActivity keeps mHttpPost, image1 and image2 in static fields, so setUp
 * clears them; otherwise a previous test's views could satisfy the waits. tearDown stops the
 * server. Promotions arrive off the main thread, so tests call idleUntilShown, which alternates
 * running the main looper and sleeping until the close image is attached.
 */
package com.welbenex.indianweddinggirlmakeupanddressup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import promotion.PromotionService;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	PromotionService service;
	AppActivity activity;
	View content;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, so tests never collide on a fixed one; root()
		// reports the chosen port.
		service = new PromotionService(0);
		AppActivity.mHttpPost = null;
		AppActivity.image1 = null;
		AppActivity.image2 = null;
	}

	@After
	public void tearDown() {
		service.stop();
	}

	static AppActivity start(PromotionService service) {
		// URL must be set before setup(), which creates and starts the activity, so that it posts
		// to this test's server.
		AppActivity.URL = service.root() + "service.asmx";
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	// runs the main looper until the promotion's close button is in the content (bounded)
	static void idleUntilShown() throws InterruptedException {
		// The bound is 400 rounds of about 25 ms, roughly 10 seconds. The loop ends early once
		// image2 has a parent; if it never does, the loop falls through and the following
		// assertions fail instead of hanging.
		for (int i = 0; i < 400 && (AppActivity.image2 == null || AppActivity.image2.getParent() == null); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	void showPromotion() throws InterruptedException {
		activity = start(service);
		idleUntilShown();
		content = activity.findViewById(android.R.id.content);
	}

	static void assertHidden() {
		assertEquals(View.INVISIBLE, AppActivity.image1.getVisibility());
		assertEquals(View.INVISIBLE, AppActivity.image2.getVisibility());
	}

	@Test
	public void callShareCopiesTheScreenshotAndOffersToShareIt() throws Exception {
		activity = start(service);
		FileOutputStream screenshot = new FileOutputStream(activity.getFilesDir().getPath() + "/shot.png");
		// Writes an 8 × 8 PNG into the app's files directory. callShare receives the path relative
		// to that directory, and the test expects a non-empty copy under the external storage
		// folder.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, screenshot);
		screenshot.close();

		AppActivity.callShare("/shot.png");

		File copy = new File(Environment.getExternalStorageDirectory(), "IndianWeddingGirlMakeupAndDressup/shot.png");
		assertTrue(copy.length() > 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals("Share Via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals(Uri.fromFile(copy), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(
				"https://play.google.com/store/apps/details?id=com.welbenex.indianweddinggirlmakeupanddressup"));
	}

	@Test
	public void openUrlOpensTheDeveloperPage() {
		activity = start(service);
		AppActivity.OpenUrl();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer&hl=en", intent.getDataString());
	}

	@Test
	public void startShowsAPromotionOfTheService() throws Exception {
		showPromotion();
		assertSame(content, AppActivity.image1.getParent());
		assertSame(content, AppActivity.image2.getParent());
		assertEquals(300, ((BitmapDrawable) AppActivity.image1.getDrawable()).getBitmap().getWidth());
		assertTrue(((String) AppActivity.image1.getTag()).startsWith("https://promo.example/"));
	}

	@Test
	public void tappingThePromotionOpensItsPageAndHidesIt() throws Exception {
		showPromotion();
		AppActivity.image1.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
		// The promotion image's tag holds the page URL, and the opened browsable intent must carry
		// exactly that URL.
		assertEquals(AppActivity.image1.getTag(), intent.getDataString());
		assertHidden();
	}

	@Test
	public void tappingCloseHidesThePromotion() throws Exception {
		showPromotion();
		AppActivity.image2.performClick();
		// The close button opens nothing; it only hides both views.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertHidden();
	}

	@Test
	public void showWebServiceImageReplacesThePromotion() throws Exception {
		showPromotion();
		ImageView oldImage = AppActivity.image1;
		ImageView oldClose = AppActivity.image2;

		AppActivity.showWebServiceImage();
		idleUntilShown();

		// The old views must have been detached from the content, not just hidden, before the new
		// pair was added.
		assertNull(oldImage.getParent());
		assertNull(oldClose.getParent());
		assertSame(content, AppActivity.image2.getParent());

		// after an image that fails to load
		AppActivity.mHttpPost.jsonobject = new JSONObject("{\"data\":[{\"value2\":\"" + service.root() + "gone.png\"}]}");
		AppActivity.showWebServiceImage();
		idleUntilShown();
		// This call is checked straight away, without idling the looper: image1 must already be in
		// the content when it returns.
		AppActivity.showWebServiceImage();
		assertSame(content, AppActivity.image1.getParent());
	}

	@Test
	public void withNoServiceTheGameStartsWithoutAPromotion() throws Exception {
		// With the server stopped before the activity starts, the post cannot connect, so no
		// promotion may appear.
		service.stop();
		activity = start(service);
		CountDownLatch called = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so this task runs only after any task
		// queued on it earlier has ended. Idling the main looper afterwards then delivers whatever
		// that task posted back.
		AsyncTask.SERIAL_EXECUTOR.execute(called::countDown);
		assertTrue(called.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(AppActivity.mHttpPost);
		assertNull(AppActivity.image1);
		// A log under the HTTPOST tag shows the failure was reported by HTTPOST rather than
		// passing silently.
		assertFalse(ShadowLog.getLogsForTag("HTTPOST").isEmpty());
	}

	@Test
	public void aReplyWithoutPromotionsLeavesNoJson() {
		HTTPOST noResult = new HTTPOST();
		// Sets the package-private reply directly, skipping the network. No element name ends in
		// Result here, so the loop finishes without parsing and jsonobject stays null.
		noResult.response = "<Envelope><Body><GetPromotionsResponse/></Body></Envelope>";
		noResult.getResponseByFile(AppActivity.URL);
		assertNull(noResult.jsonobject);

		HTTPOST noData = new HTTPOST();
		// Here {} parses, but it has no data array, so randomApiData throws and the catch resets
		// jsonobject to null.
		noData.response = "<Envelope><Body><GetPromotionsResult>{}</GetPromotionsResult></Body></Envelope>";
		noData.getResponseByFile(AppActivity.URL);
		assertNull(noData.jsonobject);
	}
}
