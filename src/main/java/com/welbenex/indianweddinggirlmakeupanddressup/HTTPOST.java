/*
 * Fetches one cross-promotion in two steps. getResponseByXML posts a SOAP body and keeps the raw
 * reply in response. getResponseByFile then takes the text of the first element whose name ends in
 * Result, parses it as JSON, and calls randomApiData, which copies one random entry's value2 and
 * attr1 into public fields. The calls must come in that order: a failed post leaves response null,
 * and the second call then does nothing.
 */
package com.welbenex.indianweddinggirlmakeupanddressup;

import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HTTPOST {

	String response = null;
	public String strJSONValue = null;
	public JSONObject jsonobject = null;
	public String value2 = null;
	public String attr1 = null;

	// posts the SOAP request and keeps the reply
	public void getResponseByXML(String url, String xml) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			connection.setDoOutput(true);
			OutputStream output = connection.getOutputStream();
			output.write(xml.getBytes("UTF-8"));
			output.close();
			int code = connection.getResponseCode();
			// Any status but 200 returns before response is set, so a later getResponseByFile
			// returns at once.
			if (code != HttpURLConnection.HTTP_OK) {
				Log.e("HTTPOST", "HTTP " + code + " from " + url);
				return;
			}
			response = AppActivity.convertStreamToString(connection.getInputStream());
		} catch (Exception e) {
			Log.e("HTTPOST", "no reply from " + url, e);
		}
	}

	// reads the kept reply: the text of its result element is the JSON of the promotions
	public void getResponseByFile(String url) {
		if (response == null) {
			return;
		}
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(response));
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// With namespace processing on, getName gives the local name without a prefix, so
				// only the suffix has to match. The reply's GetPromotionsResponse does not match;
				// its inner GetPromotionsResult does.
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().endsWith("Result")) {
					strJSONValue = parser.nextText();
					jsonobject = new JSONObject(strJSONValue);
					randomApiData();
					return;
				}
			}
			Log.e("HTTPOST", "no result in the reply from " + url);
		} catch (Exception e) {
			Log.e("HTTPOST", "bad reply from " + url, e);
			// This also catches failures from randomApiData. For example, a result of {} has no
			// data array, so picking from it throws, and jsonobject is reset to null here even
			// though strJSONValue keeps the text.
			jsonobject = null;
		}
	}

	// picks one promotion at random: its image and the page it opens
	public void randomApiData() {
		JSONArray data = jsonobject.optJSONArray("data");
		// Math.random() is in [0, 1), so the truncated product is an index from 0 to length - 1;
		// for 3 entries and 0.7, 0.7 × 3 = 2.1 gives index 2.
		JSONObject entry = data.optJSONObject((int) (Math.random() * data.length()));
		value2 = entry.optString("value2");
		attr1 = entry.optString("attr1");
	}
}
