/*
 * Sends a JSON body over HTTPS with a bearer token to the Drive v2 files endpoint and returns the
 * status code plus the UTF-8 decoded body as a GDataHttpResponse. A 200 body is read from the
 * input stream and any other status from the error stream, so callers inspect the code rather than
 * catching an exception. getJsonErrorMessage then pulls error.message out of such a body, and the
 * nested factory builds the request body for a new empty spreadsheet.
 */
package com.milerio.google.gdata;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("nls")
public class GSheetsRestUtil {
	
	public static GDataHttpResponse executeJsonRequest(String authToken, String requestMethod, String jsonRequest) throws IOException, JSONException {
		// Create connection
		URL url = new URL("https://www.googleapis.com/drive/v2/files");
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		con.setRequestMethod(requestMethod);
		con.setRequestProperty("Content-Type", "application/json");
		// Uses the UTF-8 byte count, which is larger than the character count for non-ASCII text,
		// so it matches the bytes written below.
		con.setRequestProperty("Content-Length", Integer.toString(jsonRequest.getBytes("UTF-8").length));
		con.setRequestProperty("Authorization", "Bearer " + authToken);
		con.setUseCaches(false);
		// Output must be enabled before getOutputStream is called, or the request body cannot be
		// written.
		con.setDoOutput(true);
		con.setDoInput(true);
		GDataHttpResponse res;
		try {
			// send the json request
			DataOutputStream os = new DataOutputStream(con.getOutputStream());
			os.write(jsonRequest.getBytes("UTF-8"));
			os.flush();
			os.close();
			// read the response
			int responseCode = con.getResponseCode();
			// Only exactly 200 reads the normal stream; every other code, including other 2xx
			// codes, takes the error-stream branch.
			if (responseCode == 200) {
				InputStream is = new BufferedInputStream(con.getInputStream());
				res = new GDataHttpResponse(responseCode, readResponse(is));
				is.close();
			} else {
				// getErrorStream can return null when there is no error body, so the text falls
				// back to an empty string.
				InputStream is = con.getErrorStream();
				res = new GDataHttpResponse(responseCode, is != null ? readResponse(is) : "");
				if (is != null) {
					is.close();
				}
			}
		} finally {
			// Runs even when writing or reading throws, so the connection is released on every
			// path.
			con.disconnect();
		}
		return res;
	}
	
	/**
	 * Reads to end of stream in 2048-byte chunks and decodes all bytes at once, so a multi-byte
	 * UTF-8 character split across two chunks is still decoded correctly.
	 */
	private static String readResponse(InputStream inStream) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buf = new byte[2048];
		while( true ) {
			int len = inStream.read(buf, 0, buf.length);
			if (len < 0) {
				break;
			}
			outStream.write(buf, 0, len);
		}			
		return new String(outStream.toByteArray(), "UTF-8");
	}
	
	/**
	 * If the text is not JSON or has no error.message path, the JSONException is swallowed and the
	 * raw text is returned unchanged.
	 */
	public static String getJsonErrorMessage(String jsonResponse) {
		String res = jsonResponse;
		try {
			res = new JSONObject(jsonResponse).getJSONObject("error").getString("message");
		} catch (JSONException e) {
		}
		return res;
	}

	static class JsonRequestFactory {
		
		public static String newEmptySheet(String name) {
			// the title is inserted as a quoted and escaped JSON string
			String jsonRequest = "{ \"mimeType\": \"application/vnd.google-apps.spreadsheet\", \"title\": %s}";
			// quote wraps the name in double quotes and escapes quotes and backslashes, so a title
			// containing a quote still yields valid JSON.
			return  String.format(jsonRequest, JSONObject.quote(name));
		}

	}
	
}
