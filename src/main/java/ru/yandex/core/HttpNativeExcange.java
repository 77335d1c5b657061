/*
 * Runs one HTTP request over HttpURLConnection for a native peer identified by jniHandle, either
 * asynchronously in run or synchronously through sendSynchronousRequest into a SyncResponseHolder.
 * In run, the status, headers, body chunks and a final code go back through native callbacks.
 * create builds an instance from parallel key/value arrays and merges the query pairs into the
 * URL. start hands the instance to HttpEngine, and compareTo orders instances by priority, then by
 * creation time. cancel sets a volatile flag that run checks between stages and that silences
 * every callback; finalize releases the native peer.
 */
package ru.yandex.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

import unnamed.ByteArrayBuilder;

public class HttpNativeExcange implements Comparable<HttpNativeExcange>, Runnable {
	
	/**
	 * Opaque native handle passed to every native callback and released in finalize.
	 */
	private long jniHandle;
	/**
	 * Used as both the connect and the read timeout, in milliseconds as HttpURLConnection expects.
	 */
	private int timeout;
	
	private int priority;
	private long creationTime;
	
	private String method;
	private URI uri;
	/**
	 * Must not be null, since run and sendSynchronousRequest read its length; an empty array means
	 * no request body is sent.
	 */
	private byte[] body;
	private Header[] headers;
	
	/**
	 * Volatile so a cancel from another thread is seen by the loop in run without locking.
	 */
	private volatile boolean isCancelled = false;
	
	private static final int CHUNK_SIZE = 1024 * 16;
	
	/**
	 * headersKeys and headersValues are read index by index, so they must have the same length; a
	 * URL that cannot be parsed is turned into an unchecked RuntimeException.
	 */
	public static HttpNativeExcange create(long jniHandle, long creation,
			int priority, int timeout,
			String type, String url,
			byte[] post,
			String[] queryKeys, String[] queryValues,
			String[] headersKeys, String[] headersValues) {
		
		HttpNativeExcange request = new HttpNativeExcange();
		request.jniHandle = jniHandle;
		request.creationTime = creation;
		request.priority = priority;
		request.timeout = timeout;
		request.method = type;
		try {
			request.uri = getURI(url, queryKeys, queryValues);
		} catch (URISyntaxException e) {
			throw new RuntimeException("Invalid url:" + url);
		}
		request.body = post;
		request.headers = new Header[headersKeys.length];
		for (int i = 0; i < headersKeys.length; ++i) {
			request.headers[i] = new BasicHeader(headersKeys[i], headersValues[i]);
		}
		return request;
	}
	
	public void start() {
		HttpEngine.start(this);
	}
	
	/**
	 * Does not interrupt a blocking connect or read: run notices the flag at its next check, and
	 * from then on no callback reaches native code, not even didFinish.
	 */
	public void cancel() {
		isCancelled = true;
	}
	
	// Purpose: sort tasks by priority
	// Priority level is the first criteria but if priorities are equal
	// then creation time is the second criteria
	public int compareTo(HttpNativeExcange another) {
		// Higher priority sorts first: with priorities 5 and 2, 2 - 5 = -3 ranks the priority-5
		// request ahead.
		if (this.priority != another.priority) {
			return another.priority - this.priority;
		}
		// On equal priority, the older request comes first.
		if (this.creationTime < another.creationTime) {
			return -1;			
		} else {
			return 1;
		}
	}
	
	// Here the download process starts.
	
	public void run() {
		
		// Returning here is outside the try, so finally does not run and no didFinish is issued.
		if (isCancelled) {
			return;
		}
		
		HttpURLConnection conn = null;
		OutputStream requestStream = null;
		InputStream responseStream = null;
		// Stays -1 until a response code is read, so failures before that report -1.
		int errorCode = -1;
		
		try {			
			conn = (HttpURLConnection) new URL(uri.toASCIIString()).openConnection();
			conn.setAllowUserInteraction(false);
			
			conn.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			
			// Set request headers
			for (Header h : headers) {
				conn.setRequestProperty(h.getName(), h.getValue());
			}
			
			// Send request and set parameters (body)
			if (isCancelled) {
				return;
			}
			
			conn.setDoInput(true);
			
			// Fixed-length streaming sends Content-Length and avoids buffering the body; it is set
			// only when there is a body, so an empty array sends none.
			if (body.length > 0) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
			}
			
			conn.connect();
			
			if (body.length > 0) {
				requestStream = conn.getOutputStream();
				requestStream.write(body);
				requestStream.flush();
				// Closed and nulled here so the finally block does not close it a second time.
				requestStream.close();
				requestStream = null;
			}
			
			// Get response headers
			if (isCancelled) {
				return;
			}
			
			// On success didFinish receives the HTTP status, e.g. 200, rather than zero.
			errorCode = conn.getResponseCode();
			
			didReceiveResponse(conn.getResponseCode(), conn.getContentLength(), conn.getHeaderFields());
			
			// getInputStream throws for error statuses such as 404; the return still passes
			// through finally, which reports that status after the headers were already delivered.
			try {
				responseStream = conn.getInputStream();
			} catch (IOException e) {
				return;
			}
			
			// Get response body
			if (isCancelled) {
				return;
			}
			
			// Reading data until stream ends
			byte[] buffer = new byte[CHUNK_SIZE];
			// The same buffer is reused for every chunk, so the receiver must use the bytes before
			// returning.
			while (!isCancelled) {
				int n = responseStream.read(buffer, 0, CHUNK_SIZE);
				if (n < 0) {
					break;
				}
				didReceiveBodyData(buffer, 0, n);
			}
		} catch (MalformedURLException e) {
		} catch (IOException e) {
			// Any I/O failure, including one in the middle of the body, reports -1 even if a
			// status was already read.
			errorCode = -1;
		} finally {
			if (requestStream != null) {
				try {
					requestStream.close();
				} catch (IOException e) {
				}
			}
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			
			didFinish(errorCode);
		}
	}
	
	/**
	 * Same setup as run, but with no cancellation checks and no native callbacks; everything is
	 * collected into the holder. errorCode is 0 only when the whole body was read; otherwise it is
	 * -1, and fields filled before the failure remain set.
	 */
	public SyncResponseHolder sendSynchronousRequest() {
		HttpURLConnection conn = null;
		OutputStream requestStream = null;
		InputStream responseStream = null;
		int errorCode = -1;
		SyncResponseHolder holder = new SyncResponseHolder();
		
		try {			
			conn = (HttpURLConnection)new URL(uri.toASCIIString()).openConnection();
			conn.setAllowUserInteraction(false);
			conn.setRequestMethod(method);
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			
			// Set request headers
			for (Header h: headers) {
				conn.setRequestProperty(h.getName(), h.getValue());
			}
			
			// Send request and set parameters (body)
			conn.setDoInput(true);
			
			if (body.length > 0) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
			}
			
			conn.connect();
			
			if (body.length > 0) {
				requestStream = conn.getOutputStream();
				requestStream.write(body);
				requestStream.flush();
				requestStream.close();
				requestStream = null;
			}
			
			// Get response headers
			String[][] keysValues = convertHeadersToJni(conn.getHeaderFields());
			holder.headerKeys = keysValues[0];
			holder.headerValues = keysValues[1];
			holder.statusCode = conn.getResponseCode();
			holder.contentLength = conn.getContentLength();
			
			// Get response body			
			responseStream = conn.getInputStream();
			
			// Reading data until stream ends
			ByteArrayBuilder bytesBuilder = new ByteArrayBuilder(CHUNK_SIZE);
			{
				int n;
				byte[] buffer = new byte[CHUNK_SIZE];
				while ((n = responseStream.read(buffer, 0, CHUNK_SIZE)) >= 0) {
					bytesBuilder.append(buffer, 0, n);
				}
			}
			holder.data = bytesBuilder.toByteArray();
			
			// Reached only after the body stream hit its end.
			errorCode = 0;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		} finally {
			if (requestStream != null) {
				try {
					requestStream.close();
				} catch (IOException e) {
				}
			}
			if (responseStream != null) {
				try {
					responseStream.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
			
			holder.errorCode = errorCode;
		}
		
		return holder;
	};
	
    /**
     * Returns the URI that represents this request. The URI is created from
     * the string representation of this request's URI, and includes the URI
     * query parameters 
     */
    private static URI getURI(String url, String[] queryKeys, String[] queryValues) throws URISyntaxException {
		URI uri = new URI(url);
		
		if (queryKeys.length == 0) {
			return uri;
		}
		
		String scheme = uri.getScheme();
		String userInfo = uri.getRawUserInfo();
		String host = uri.getHost();
		int port = uri.getPort();
		String path = uri.getRawPath();
		String query = uri.getRawQuery();
		String fragment = uri.getRawFragment();
		
		StringBuilder encodedQuery = new StringBuilder();
		if (query != null) {
			encodedQuery.append(query);
		}
		for (int i = 0; i < queryKeys.length; i++) {
			// An ampersand goes before every pair except the first one when the URL had no query
			// of its own.
			if (i != 0 || query != null)
				encodedQuery.append('&');
			encodedQuery.append(queryKeys[i]);
			encodedQuery.append('=');
			encodedQuery.append(queryValues[i]);
		}
		
		StringBuilder tmpUri = new StringBuilder();
		if (scheme != null) { tmpUri.append(scheme); tmpUri.append("://"); }
		if (userInfo != null) { tmpUri.append(userInfo); tmpUri.append('@'); }
		if (host != null) { tmpUri.append(host); }
		// getPort returns -1 when the URL names no port.
		if (port != -1) { tmpUri.append(':'); tmpUri.append(port); }
		if (path != null) { tmpUri.append(path); }
		if (encodedQuery.length() > 0) { tmpUri.append('?'); tmpUri.append(encodedQuery.toString()); }
		if (fragment != null) { tmpUri.append('#'); tmpUri.append(fragment); }
		// Parsing the rebuilt string again validates it; illegal characters in a pair throw
		// URISyntaxException, which create wraps.
		return new URI(tmpUri.toString());
    };
	
	@Override
	protected void finalize() throws Throwable {
		releaseNative(jniHandle);
		super.finalize();
	}
	
	/**
	 * Keeps the map's iteration order in both arrays. A null key, which HttpURLConnection uses for
	 * the status line, becomes "". Several values are joined with "; ", e.g. [a=1, b=2] gives
	 * "a=1; b=2", and an empty list gives "".
	 */
	static String[][] convertHeadersToJni(Map<String, List<String>> headers) {
		String[] keysArray = new String[headers.size()];
		String[] valuesArray = new String[headers.size()];
		int i = 0;
		for (Map.Entry<String, List<String>> e : headers.entrySet()) {
			keysArray[i] = e.getKey();
			if (keysArray[i] == null) {
				keysArray[i] = "";
			}
			if (e.getValue().isEmpty()) {
				valuesArray[i] = "";
			} else if (e.getValue().size() == 1) {
				valuesArray[i] = e.getValue().get(0);
			} else {
				Iterator<String> it = e.getValue().iterator();
				final StringBuilder sb = new StringBuilder();
				sb.append(it.next());
				while (it.hasNext()) {
					sb.append("; ");
					sb.append(it.next());
				}
				valuesArray[i] = sb.toString();
			}
			++i;
		}
		
		return new String[][] { keysArray, valuesArray};
	}
	
	/**
	 * Each of these wrappers drops its callback once cancel has been called.
	 */
	void didReceiveResponse(int status, long length, Map<String, List<String>> headers) {
		if (isCancelled) {
			return;
		}
		
		String[][] keysValues = convertHeadersToJni(headers);
		String[] keysArray = keysValues[0];
		String[] valuesArray = keysValues[1];
		
		didReceiveResponse(jniHandle, status, length, keysArray, valuesArray);
	}
	
	void didReceiveBodyData(byte[] data, int offset, int length) {
		if (isCancelled) {
			return;
		}
		
		didReceiveBodyData(jniHandle, data, offset, length);
	}
	
	void didFinish(int errorCode) {
		if (isCancelled) {
			return;
		}
		
		didFinish(jniHandle, errorCode);
	}
	
	private static native void releaseNative(long jniHandle);
	
	private static native void didReceiveResponse(long jniHandle, int status, long length, String[] headersKeys, String[] headersValues);
    private static native void didReceiveBodyData(long jniHandle, byte[] data, int offset, int length);
	private static native void didFinish(long jniHandle, int errorCode);
	
	// SyncResponseHolder is a simple data structure for putting data in.
	// It is used when a synchronous request is sent.
	public static class SyncResponseHolder {
		public byte[] data;
		public int contentLength;
		public int statusCode;
		public String[] headerKeys;
		public String[] headerValues;
		public int errorCode;
	}
}
