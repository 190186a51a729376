package org.op.tools.web;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.op.tools.Counters;

/**
 * Simple HTTP requests with Apache httpclient.
 */
public class HttpRequestHelper {

	/** An HttpPost when post, otherwise an HttpGet. */
	public HttpRequestBase GetRequest(String url, boolean post) {
		return post ? new HttpPost(url) : new HttpGet(url);
	}

	/** Sets the parameters as a UTF-8 url-encoded form (values through String.valueOf). */
	public void setPostParams(HttpPost post, Map<String, ?> params) {
		List<NameValuePair> pairs = new ArrayList<>();
		for (Map.Entry<String, ?> e : params.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), String.valueOf(e.getValue())));
		}
		post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
	}

	public HttpClient getClient() {
		return HttpClients.createSystem();
	}

	/**
	 * Executes the request and returns the response body; throws an UncheckedIOException when the
	 * request fails or the status is not 2xx.
	 */
	public String executeRequest(HttpClient client, HttpUriRequest request) {
		Counters.inc(Counters.COUNT_HTTP_REQ);
		try {
			HttpResponse response = client.execute(request);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int status = response.getStatusLine().getStatusCode();
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " from " + request.getURI());
			}
			return body;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
