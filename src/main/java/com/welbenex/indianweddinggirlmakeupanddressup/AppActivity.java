/*
 * Fetches a promotional image from a web service and shows it as an overlay on top of the
 * framework activity, and shares saved images and opens store pages. onCreate sets up the shared
 * image loader and starts a background task. That task reads an XML template from assets, posts it
 * with HTTPOST and keeps the response. Back on the UI thread, showImage overlays the remote image
 * with a close icon, and a tap on the image opens a link. Static fields hold the activity and the
 * last response so the static entry points can run without an instance, which means onCreate must
 * run first.
 */
package com.welbenex.indianweddinggirlmakeupanddressup;

import android.annotation.SuppressLint;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import sonar.systems.framework.SonarFrameworkActivity;

public class AppActivity extends SonarFrameworkActivity {

	/**
	 * Set in onCreate; every static method below dereferences it, so none can run before the
	 * activity is created.
	 */
	static AppActivity app = null;
	public static String URL = "http://service.example/service.asmx";
	/**
	 * Replaced only by a response whose jsonobject is non-null, so a later failed call keeps the
	 * previous response; showImage reads value2, strJSONValue and attr1 from it.
	 */
	static HTTPOST mHttpPost;
	public static String request;
	String strParsedValue = null;
	/**
	 * Kept static so showWebServiceImage can detach the current views before showImage builds new
	 * ones.
	 */
	public static ImageView image1;
	public static ImageView image2;
	
	private static com.nostra13.universalimageloader.core.ImageLoader imgLoader;
	/**
	 * Shows the loader drawable until the bitmap arrives and caches results in memory and on disk;
	 * ARGB_8888 costs 4 bytes per pixel.
	 */
	static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.loader)
			.cacheInMemory(true).cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888).build();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		app = this;

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				AppActivity.this).memoryCacheExtraOptions(480, 800) // max width, max height
				.diskCacheExtraOptions(480, 800, null)
				.memoryCacheSize(2 * 1024 * 1024)
				.memoryCacheSizePercentage(13)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.writeDebugLogs() // Remove for release app
				.build();

		// The singleton must be initialised before loadImage is called on it in showImage.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
		imgLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

		// calling webservice from this task
		new CallWebServiceTask().execute();
	}

	/**
	 * Runs on the task's worker thread, keeping the network call off the main thread.
	 */
	public void callwebservice() {

		String xmlString = null;
		try {
			InputStream is = getAssets().open("request.xml");
			xmlString = convertStreamToString(is);
			Log.d("xml", xmlString);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The template's format specifiers are filled in order with the package name, "1" and "0".
		request = String.format(xmlString,
				"com.welbenex.indianweddinggirlmakeupanddressup", "1", "0");
		HTTPOST httpost = new HTTPOST();
		httpost.getResponseByXML(URL, request);
		httpost.getResponseByFile(URL);
		if (httpost.jsonobject != null) {
			Log.e("API response", httpost.jsonobject.toString());
			mHttpPost = httpost;
		}
	}

	/**
	 * Touches views, so it is only called from onPostExecute or a runOnUiThread block.
	 */
	private static void showImage() {

		image1 = new ImageView(app);
		image1.setImageResource(R.drawable.loader);
		image1.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ScreenResolution screenRes1 = app.deviceDimensions();
		image1.setLayoutParams(params1);
		// On a 1080x1920 screen the height is 1920/1.1 - 150 = 1595 after truncation and the width
		// is 1080 - 150 = 930, placed at (70, 50).
		image1.getLayoutParams().height = (int) ((screenRes1.height / 1.1) - 150);
		image1.getLayoutParams().width = screenRes1.width - 150;
		image1.setX(70);
		image1.setY(50);
		
		// Attached before the download starts so the loader drawable is visible while it loads.
		app.addContentView(image1, params1);

		String image_url = mHttpPost.value2;
		// loadImage is not bound to a view; the bitmap only reaches image1 through
		// onLoadingComplete, so a failed or cancelled load leaves the loader drawable showing.
		imgLoader.loadImage(image_url, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				
				image1.setImageBitmap(loadedImage);

				// Created even when strJSONValue is null, in which case it is never attached and
				// its parent stays null.
				image2 = new ImageView(app);

				if (mHttpPost.strJSONValue != null) {
					image2.setImageResource(R.drawable.close_icon);
					LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					ScreenResolution screenRes = app.deviceDimensions();
					image2.setLayoutParams(params2);
					image2.getLayoutParams().height = screenRes.height / 16;
					image2.getLayoutParams().width = screenRes.width / 16;
					// Placed 20px past image1's width, ignoring image1's x offset. On 1080x1920 it
					// sits at x = 950 with a size of 67x120.
					image2.setX(image1.getLayoutParams().width + 20);
					image2.setY(30);
					app.addContentView(image2, params2);
					image2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Disables and hides both views without removing them from the layout.
							image1.setClickable(false);
							image2.setClickable(false);
							image1.setEnabled(false);
							image2.setEnabled(false);

							image1.setVisibility(View.INVISIBLE);
							image2.setVisibility(View.INVISIBLE);
						}
					});
				}

				final String openpage = mHttpPost.attr1;

				// The link is stored as the view's tag and read back when the image is tapped.
				image1.setTag(openpage);
				image1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent urlintent = new Intent(Intent.ACTION_VIEW);
						urlintent.addCategory(Intent.CATEGORY_BROWSABLE);
						urlintent.setComponent(null);
						urlintent.setData(Uri.parse((String) image1.getTag()));
						app.startActivity(urlintent);

						image1.setClickable(false);
						image2.setClickable(false);
						image1.setEnabled(false);
						image2.setEnabled(false);

						image1.setVisibility(View.INVISIBLE);
						image2.setVisibility(View.INVISIBLE);
					}
				});

			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}

		});
	}

	/**
	 * doInBackground does the blocking call; onPostExecute then runs on the UI thread, where
	 * showImage may touch views.
	 */
	class CallWebServiceTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			callwebservice();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mHttpPost != null && mHttpPost.jsonobject != null) {
				showImage();
			}
		}

	}

	/**
	 * Plain pixel width and height of the default display.
	 */
	class ScreenResolution {
		int width;
		int height;

		public ScreenResolution(int width, int height) {
			this.width = width;

			this.height = height;
		}
	}

	@SuppressLint("NewApi")
	ScreenResolution deviceDimensions() {
		ScreenResolution screenResolution;
		// API 13 and later fill a Point through getSize; older versions use the deprecated
		// getWidth and getHeight.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			@SuppressWarnings("deprecation")
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			screenResolution = new ScreenResolution(size.x, size.y);
		} else {
			@SuppressWarnings("deprecation")
			Display display = getWindowManager().getDefaultDisplay();
			screenResolution = new ScreenResolution(display.getWidth(),
					display.getHeight());
		}
		return screenResolution;
	}

	/**
	 * Appends "\n" after every line, so a non-empty result always ends with a newline even if the
	 * input did not; an empty stream gives "". The stream is closed only when reading finishes.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		is.close();
		return sb.toString();
	}

	/**
	 * The files directory path and filename are joined with no separator, so filename must begin
	 * with "/". For example, "/shot.png" gives ".../files/shot.png".
	 */
	public static void callShare(final String filename) {

		ContextWrapper cw = new ContextWrapper(app);

		String imageName = cw.getFilesDir().getPath() + filename;

		File imgFile = new File(imageName);
		// decodeFile yields null when the file is missing or not an image; the share then falls
		// back to text only.
		Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.parse(imageName));

		File filepath = Environment.getExternalStorageDirectory();

		// Create a new folder in SD Card
		File dir = new File(filepath.getAbsolutePath()
				+ "/IndianWeddingGirlMakeupAndDressup/");
		dir.mkdirs();

		// Create a name for the saved image
		File file = new File(dir, filename);

		if (myBitmap != null) {
			try {
				OutputStream output = new FileOutputStream(file);
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				myBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
				output.flush();
				output.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);

		if (myBitmap != null) {
			shareIntent.setType("image/*");
			// Shares a file Uri of the external copy rather than the internal file.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		} else {
			shareIntent.setType("text/plain");
		}
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		shareIntent
				.putExtra(
						android.content.Intent.EXTRA_TEXT,
						"Now download Indian Wedding Girl Makeup And Dressup a free app for beautiful girls. \n https://play.google.com/store/apps/details?id=com.welbenex.indianweddinggirlmakeupanddressup");

		// The chooser lets the user pick the receiving app each time.
		app.startActivity(Intent.createChooser(shareIntent, "Share Via"));
	}

	/**
	 * Opens a fixed store listing with ACTION_VIEW; it needs app to be set.
	 */
	public static void OpenUrl(){
		String url="https://play.google.com/store/apps/developer?id=Example+Developer&hl=en";
		Intent urlintent = new Intent(Intent.ACTION_VIEW);
		urlintent.setData(Uri.parse(url));
		app.startActivity(urlintent);
		
	}
	
 	/**
 	 * Can be called from any thread, because the view work is posted to the UI thread.
 	 */
 	public static void showWebServiceImage() {
		Log.e("AppActivity", "showWebServiceImage()");
		app.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHttpPost != null && mHttpPost.jsonobject != null) {
					// Called before the redraw so showImage reads whatever value2 and attr1 it
					// leaves.
					mHttpPost.randomApiData();
					Log.d("showWebServiceImage()",
							mHttpPost.jsonobject.toString());
					// image1 is assumed attached, while image2 may never have been added, so only
					// its parent is checked.
					if (image1 != null && image2 != null) {
						((ViewGroup) image1.getParent()).removeView(image1);
						if (image2.getParent() != null)
							((ViewGroup) image2.getParent()).removeView(image2);
					}
					showImage();
				}
			}
		});
	}
}
