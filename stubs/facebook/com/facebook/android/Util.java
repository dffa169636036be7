/*
 * Stand-in for the Facebook Android SDK's Util.parseJson.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Util {
	/**
	 * Parses a response; "false" or an object holding "error" is a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		if (response.equals("false")) {
			throw new FacebookError("request failed");
		}
		// Unlike the SDK, "true" is not turned into an object and fails to parse here.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
