/*
 * Posts form data to the server in two ways and hands back the result. getJSONfromURL writes a
 * URL-encoded body over HttpURLConnection, reads the response lines and parses them as a
 * JSONObject. On failure it keeps the exception, tries to read the stream once more, disconnects,
 * then throws the stored failure as an IOException. getInputStream uses the Apache HttpClient with
 * three-second timeouts, adds device and session fields from MainActivity to the caller's
 * parameters, and returns the open response stream or null.
 */
package com.selronex.android;

import android.util.Log;

import com.selronex.android.activity.MainActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFunctions1 {

	static String TAG = JSONFunctions1.class.getSimpleName();

	public static JSONObject getJSONfromURL(String url, String requet_param) throws IOException {
		InputStream is = null;
		String result = "";
		HttpURLConnection urlConnection=null;
		JSONObject jArray = null;
		IOException failure = null;

		//http connect
		try{
			URL mUrl=new URL(url);
			 urlConnection = (HttpURLConnection) mUrl.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length counts bytes of the body in the platform default charset, the same bytes
			// that writeBytes sends for ASCII form data.
			urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(requet_param.getBytes().length));
			urlConnection.setRequestProperty("Content-Language", "en-US");
			urlConnection.setRequestProperty("HTTPSXAUTHSECRET", "YOUR_AUTH_SECRET");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			//Send request
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(requet_param);
			wr.flush();
			wr.close();

			//Get Response
			is = urlConnection.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
				// Line breaks are replaced by '\r' between lines, which the JSON parser treats as
				// whitespace.
				response.append('\r');
			}
			rd.close();
			// The successful path returns here with the parsed object.
			return new JSONObject(response.toString());
		} catch(Exception e){
			// Any failure, including a JSONException from parsing, is stored as an IOException so
			// the method only declares IOException.
			failure = e instanceof IOException ? (IOException) e : new IOException(e);
		}

		// This is reached only when the first attempt threw. If the stream was never opened,
		// reading fails here, and the first failure is thrown once the connection is released.
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Exception : "+ex.getMessage());
		}
 		finally {


			if (urlConnection != null) {
				urlConnection.disconnect();
			}

		}


		// Thrown only after the connection has been disconnected in the finally block above.
		if (failure != null) {
			throw failure;
		}

		try
		{
			jArray = new JSONObject(result);
		}
		catch(JSONException ex)
		{
			Log.e(TAG, "Exception : "+ex.getMessage());
		}
		return jArray;
	}

	public static InputStream getInputStream(String url, List<NameValuePair> params){

		InputStream inputStream = null;
		HttpClient httpClient = null;
		HttpPost getRequest = null;

		try{
			httpClient = new DefaultHttpClient();
			getRequest = new HttpPost(url);

			getRequest.addHeader("X-Auth-Secret", "YOUR_AUTH_SECRET");

			HttpParams httpParameters = httpClient.getParams();
			// connection timeout at 3 sec
			HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
			// Socket timeout at 3 sec
			HttpConnectionParams.setSoTimeout(httpParameters, 3000);

			// The caller's list is modified in place; passing the same list to a second call adds
			// these six fields again.
			params.add(new BasicNameValuePair("is_guest", MainActivity.guest ? "true":"false"));
			params.add(new BasicNameValuePair("k", MainActivity.key));

			params.add(new BasicNameValuePair("display_width", MainActivity.displayWidthS));
			params.add(new BasicNameValuePair("display_height", MainActivity.displayHeightS));
			params.add(new BasicNameValuePair("density", MainActivity.densityS));

			params.add(new BasicNameValuePair("user_country_code", MainActivity.countryCode));

			// Parameters are sent URL-encoded as UTF-8.
			HttpEntity entity = new UrlEncodedFormEntity(params,HTTP.UTF_8);
			getRequest.setEntity(entity);

			HttpResponse response = httpClient.execute(getRequest);

			// The stream is handed back open; the caller reads and closes it.
			inputStream = response.getEntity().getContent();

		}catch(Exception ex){
			// Any failure, including a timeout, is only logged, and null is returned.
			Log.e(" Exception : ", ""+ex.getMessage());

		}
		return inputStream;
	}
}
