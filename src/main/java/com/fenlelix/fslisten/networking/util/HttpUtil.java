package com.fenlelix.fslisten.networking.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;

/**
 * Plain HTTP GET through Apache HttpClient; the caller reads the status and the entity.
 */
public class HttpUtil {

	public static HttpResponse doGet(String url) throws IOException {
		// Each call builds its own client, so nothing is shared between requests.
		DefaultHttpClient client = new DefaultHttpClient();
		return client.execute(new HttpGet(url));
	}
}
