/*
 * Runs each request on a cached thread pool with HttpURLConnection and posts the outcome to the
 * main looper, so callbacks run on the UI thread. Two token slots are set ahead of time, and
 * requestAsync picks one per call by type. open builds the final URL, applying the origin rewrite
 * and any GET parameters, and read drains the response body as UTF-8.
 */
package com.jaltato.oupaicar.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP 请求：在后台线程发出，结果回到主线程。
 * 系统属性 httplink.origin（默认不设）设为 http://127.0.0.1:PORT 时，
 * https://HOST/PATH?QUERY 改为请求 http://127.0.0.1:PORT/HOST/PATH?QUERY。
 */
public class HttpLink {
	public static final String ORIGIN_PROPERTY = "httplink.origin";
	private static final int TIMEOUT_MS = 15000;

	private static HttpLink instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** 0: 默认服务器的 token，1: 第二服务器的 token */
	private final String[] tokens = new String[2];
	private volatile int requestFlag;

	public interface ReqCallBack<T> {
		void onReqSuccess(T result);

		void onReqFailed(String errorMsg, int errorCode);
	}

	private HttpLink() {
	}

	public static synchronized HttpLink getInstance(Context context) {
		if (instance == null) {
			instance = new HttpLink();
		}
		return instance;
	}

	public void setToken(String token, int slot) {
		tokens[slot] = token;
	}

	public void setRequestFlag(int flag) {
		requestFlag = flag;
	}

	/**
	 * method 1: POST json；0: GET，params 作为查询参数。type 选择请求头里带的 token。
	 */
	public void requestAsync(String url, int method, String json, Map<String, String> params, int type,
							 ReqCallBack<String> callBack) {
		// Read on the calling thread, so a later setToken does not change a request already
		// queued; type must be 0 or 1, or the array access throws here before any background work
		// starts.
		final String token = tokens[type];
		executor.execute(() -> {
			try {
				// params are used only for GET and are dropped for POST; any method other than 1
				// goes out as a GET with no body.
				HttpURLConnection conn = open(url, method == 0 ? params : null);
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				if (!TextUtils.isEmpty(token)) {
					conn.setRequestProperty("Authorization", "Bearer " + token);
				}
				if (method == 1) {
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					try (OutputStream out = conn.getOutputStream()) {
						out.write((json == null ? "" : json).getBytes(StandardCharsets.UTF_8));
					}
				}
				int code = conn.getResponseCode();
				// Non-2xx responses are read from the error stream, which can be null, in which
				// case read yields "".
				InputStream in = code / 100 == 2 ? conn.getInputStream() : conn.getErrorStream();
				String body = read(in);
				conn.disconnect();
				if (code / 100 == 2) {
					mainHandler.post(() -> callBack.onReqSuccess(body));
				} else {
					// A failed status reports the code plus the body, e.g. "HTTP 404 ..." with
					// code 404; exceptions, including timeouts and a null parameter value, report
					// -1.
					mainHandler.post(() -> callBack.onReqFailed("HTTP " + code + " " + body, code));
				}
			} catch (Exception e) {
				mainHandler.post(() -> callBack.onReqFailed(e.toString(), -1));
			}
		});
	}

	private static HttpURLConnection open(String url, Map<String, String> params) throws IOException {
		StringBuilder target = new StringBuilder(url);
		String origin = System.getProperty(ORIGIN_PROPERTY);
		if (!TextUtils.isEmpty(origin) && url.startsWith("https://")) {
			target = new StringBuilder(origin).append('/').append(url.substring("https://".length()));
		}
		if (params != null && !params.isEmpty()) {
			char sep = target.indexOf("?") < 0 ? '?' : '&';
			for (Map.Entry<String, String> e : params.entrySet()) {
				target.append(sep).append(URLEncoder.encode(e.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				sep = '&';
			}
		}
		return (HttpURLConnection) new URL(target.toString()).openConnection();
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at end of stream, which ends the loop; with a non-empty buffer it
			// never returns 0.
			for (int n; (n = stream.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
