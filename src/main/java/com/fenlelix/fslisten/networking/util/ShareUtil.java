package com.fenlelix.fslisten.networking.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Class which is used to manage asynchronous request to bitly service to shorten url and open share dialog
 */
public class ShareUtil
{
	/**
	 * Shortens url through bitly in the background, then opens a share chooser. formatString, when
	 * it is not null, fills the first placeholder of resId.
	 */
	public static void createShareChooser(final Context context, final String subject, final int resId, final String url, final String formatString)
	{
		new AsyncTask<String, Void, String>()
		{
			BufferedReader reader;

			private String shareBody;

			String bitlyURL;

			private ProgressDialog progressDialog;

			String jsonText = null;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();

				progressDialog = new ProgressDialog(context);
				progressDialog.setCancelable(true);
				progressDialog.setMessage("Please wait...");
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... params)
			{

				// *********Bitly network access
				AndroidHttpClient httpClient = AndroidHttpClient.newInstance(null);
				String encodedUrl;
				try
				{
					// String.valueOf turns a null url into "null" before encoding.
					encodedUrl = URLEncoder.encode(String.valueOf(url), "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					// Falls back to the raw url if UTF-8 encoding fails.
					encodedUrl = url;
				}
				HttpGet httpget = new HttpGet("http://api.bit.ly/v3/shorten?login=BITLY_LOGIN&apiKey=BITLY_API_KEY&" + "uri=" + encodedUrl);

				try
				{
					// shorten bitly URL
					HttpResponse response = httpClient.execute(httpget);

					// change result to string
					HttpEntity entity = response.getEntity();

					jsonText = EntityUtils.toString(entity);

					if (jsonText != null)
					{

						// parse response, the shortened URL is in the "data" object
						JSONObject jsonObjResult = new JSONObject(jsonText);

						// on error keep the original url
						if ((jsonObjResult.getInt("status_code")) == HttpStatus.SC_OK)
						{
							// JSONObject from JSON object by "data" key
							JSONObject data = jsonObjResult.getJSONObject("data");

							// set bitly link
							bitlyURL = data.getString("url");
						}
						else
						{
							bitlyURL = url;
						}

						// build share text with or without the format argument
						if (formatString != null)
						{

							shareBody = context.getString(resId, formatString, bitlyURL);

						}
						else
						{
							shareBody = context.getString(resId, bitlyURL);
						}

					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Without a short link the plain url is shared.
					shareBody = (formatString != null) ? context.getString(resId, formatString, url) : context.getString(resId, url);
				}
				finally
				{
					httpClient.close();
				}
				// The return value is only passed on to onPostExecute, which reads shareBody
				// rather than this value.
				return bitlyURL;
			}

			@Override
			protected void onPostExecute(final String bitlyLink)
			{
				super.onPostExecute(bitlyLink);

				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				// A null or empty subject is replaced with a default.
				sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ((subject == null) || (subject.length() <= 0)) ? "Fox Sports Sharing" : subject);
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

				// Dismissing the dialog here, on the UI thread, requires the creating context to
				// still be alive.
				progressDialog.dismiss();

				context.startActivity(Intent.createChooser(sharingIntent, "Share"));

			}
		}.execute(url);
	}
}
