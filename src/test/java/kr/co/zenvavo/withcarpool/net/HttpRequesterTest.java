/*
 * Checks HttpRequester against a small socket server on a loopback port: text posts, result codes,
 * binary download and upload, and cookie keeping. The server thread records each request's line,
 * Cookie header and body, and answers according to the path. The test can then compare what was
 * sent with what the listener received. Each request is awaited by idling the main Looper until
 * the listener has recorded one more result, and that result also notes whether it came on the
 * main thread.
 */
package kr.co.zenvavo.withcarpool.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.zenvavo.withcarpool.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
	/**
	 * The 0 and 0xff bytes would be changed by any text decoding of a download or upload.
	 */
	private static final byte[] FILE_BYTES = {0, 1, 2, (byte) 0xff, 'c', 'a', 'r'};

	// A plain HTTP/1.1 server: the JDK's HttpServer would send "Set-cookie", not "Set-Cookie".
	private ServerSocket server;
	private String base;
	private HttpRequester requester;
	// What the server saw: "METHOD path", then the Cookie header (or "-") and the body.
	private final List<String> requests = new ArrayList<String>();
	private final List<String> cookies = new ArrayList<String>();
	private final List<byte[]> bodies = new ArrayList<byte[]>();
	private final Map<String, String> setCookies = new HashMap<String, String>();
	// The listener's calls: key, result code, body and whether it ran on the main thread.
	private final List<Object[]> results = new ArrayList<Object[]>();
	private final OnDataLoading listener = new OnDataLoading() {
		@Override
		public void onLoaded(int key, int resultCode, BaseData dataObj) {
			results.add(new Object[] {key, resultCode, dataObj.getBody(), Looper.myLooper() == Looper.getMainLooper()});
		}
	};

	@Before
	public void setUp() throws Exception {
		AppTestSupport.resetHttpRequester();
		requester = HttpRequester.instance(RuntimeEnvironment.getApplication());
		// Port 0 takes any free port, and the backlog of 10 lets connections queue while serve
		// handles one at a time.
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		base = "http://127.0.0.1:" + server.getLocalPort();
		// Each accepted socket gets exactly one answer and is then closed, which matches the
		// Connection: close header.
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (IOException e) {
					// closed at the end of the test
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void tearDown() throws IOException {
		server.close();
	}

	@SuppressWarnings("deprecation")
	private synchronized void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		String[] requestLine = in.readLine().split(" ");
		String path = requestLine[1];
		String cookie = "-";
		int length = 0;
		for (String header = in.readLine(); header.length() > 0; header = in.readLine()) {
			String name = header.substring(0, header.indexOf(':'));
			String value = header.substring(header.indexOf(':') + 1).trim();
			if (name.equalsIgnoreCase("Cookie")) {
				cookie = value;
			} else if (name.equalsIgnoreCase("Content-Length")) {
				length = Integer.parseInt(value);
			}
		}
		byte[] body = new byte[length];
		in.readFully(body);
		requests.add(requestLine[0] + " " + path);
		cookies.add(cookie);
		bodies.add(body);

		byte[] answer = ("hello " + path).getBytes(StandardCharsets.UTF_8);
		String status = "200 OK";
		String headers = "";
		// Any other path gets 200 with the text hello followed by the path, for example "hello
		// /form".
		if (path.equals("/missing")) {
			status = "404 Not Found";
		} else if (path.equals("/moved")) {
			status = "302 Found";
			// The redirect points back at this server, so the followed request is recorded too,
			// and its answer is "hello /target".
			headers = "Location: " + base + "/target\r\n";
		} else if (path.equals("/empty")) {
			answer = new byte[0];
		} else if (path.equals("/file")) {
			answer = FILE_BYTES;
		}
		if (setCookies.containsKey(path)) {
			headers += "Set-Cookie: " + setCookies.get(path) + "\r\n";
		}
		OutputStream out = socket.getOutputStream();
		// ISO-8859-1 writes each char as one byte, and Content-Length counts the answer's bytes,
		// not its chars.
		out.write(("HTTP/1.1 " + status + "\r\nConnection: close\r\nContent-Length: " + answer.length + "\r\n" + headers + "\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		out.write(answer);
		out.flush();
	}

	// Sends a text request and waits for its answer: {key, result code, body, on main thread}.
	private Object[] text(String path, Map<String, Object> params) throws Exception {
		// before is the index where this answer will land, and comparing result[0] with key
		// confirms it belongs to this request.
		int key = HttpRequester.getNextKey();
		int before = results.size();
		// A path starting with a slash goes to the local server; a full URL is used as given,
		// which the closed-port case needs.
		requester.requestText(key, path.startsWith("/") ? base + path : path, params, listener);
		assertTrue(AppTestSupport.idleUntil(() -> results.size() > before));
		Object[] result = results.get(before);
		assertEquals(key, result[0]);
		return result;
	}

	@Test
	public void textRequestPostsEncodedFieldsAndAnswersOnMainThread() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", "kim & lee");
		Object[] result = text("/form", params);

		assertEquals("POST /form", requests.get(0));
		// Form encoding turns the spaces into + and the & into %26, so the value stays in one
		// field.
		assertEquals("name=kim+%26+lee", new String(bodies.get(0), StandardCharsets.UTF_8));
		assertEquals(ResponseData.RESULT_OK, result[1]);
		assertEquals("hello /form", result[2]);
		assertEquals(true, result[3]);
	}

	@Test
	public void textRequestResultCodes() throws Exception {
		Object[] missing = text("/missing", null);
		assertEquals(ResponseData.RESULT_HTTP_FAIL, missing[1]);
		assertEquals("404", missing[2]);

		Object[] moved = text("/moved", null);
		assertEquals(ResponseData.RESULT_OK, moved[1]);
		assertEquals("hello /target", moved[2]);

		assertEquals(ResponseData.RESULT_NO_RECIVED, text("/empty", null)[1]);

		// Binding a socket and then closing it yields a port that almost surely has no listener,
		// so the connection is refused.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		assertEquals(ResponseData.EXCEPTION_SOCKET, text("http://127.0.0.1:" + closedPort + "/form", null)[1]);
	}

	@Test
	public void downloadSavesBodyToNewCacheFile() throws Exception {
		requester.requestLoadBinary(HttpRequester.getNextKey(), base + "/file", null, listener);
		assertTrue(AppTestSupport.idleUntil(() -> results.size() == 1));

		assertEquals("GET /file", requests.get(0));
		assertEquals(ResponseData.RESULT_OK, results.get(0)[1]);
		// For a download, the listener's body is the path of the saved file, not its content.
		File saved = new File((String) results.get(0)[2]);
		assertEquals("app_cache", saved.getParentFile().getName());
		assertArrayEquals(FILE_BYTES, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void uploadSendsFileAsMultipartAndNothingWithoutFile() throws Exception {
		Map<String, Object> none = new HashMap<String, Object>();
		none.put(RequestData.REQUEST_PARAM_ATTACH_FILE, "/no/such/file");
		// With an attach path that does not exist, no request is sent and no listener is called,
		// as the single request and single result below show.
		requester.uploadBinary(HttpRequester.getNextKey(), new RequestData(base + "/upload", none, listener, RequestData.REQUEST_UPLOAD));

		File file = File.createTempFile("upload", ".bin");
		Files.write(file.toPath(), FILE_BYTES);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(RequestData.REQUEST_PARAM_ATTACH_FILE, file.getAbsolutePath());
		requester.uploadBinary(HttpRequester.getNextKey(), new RequestData(base + "/upload", params, listener, RequestData.REQUEST_UPLOAD));
		assertTrue(AppTestSupport.idleUntil(() -> results.size() == 1));

		assertEquals(1, requests.size());
		assertEquals(ResponseData.RESULT_OK, results.get(0)[1]);
		String body = new String(bodies.get(0), StandardCharsets.ISO_8859_1);
		assertTrue(body.contains("Content-Disposition: form-data; name=\"attachFile\""));
		// ISO-8859-1 maps each byte to one char, so the raw file bytes can be found between the
		// part's blank line and its closing CR LF.
		assertTrue(body.contains("\r\n\r\n" + new String(FILE_BYTES, StandardCharsets.ISO_8859_1) + "\r\n"));
	}

	@Test
	public void cookiesAreSentBackOnMatchingPathsOnly() throws Exception {
		setCookies.put("/app/login", "sid=abc; Path=/app; HttpOnly");
		text("/app/login", null);
		text("/app/list", null);
		text("/other", null);
		// The hand-added cookie is sent with /other, as the last entry shows.
		requester.getCookieManager().addCookie("127.0.0.1", new HttpCookie("lang", "ko"));
		text("/other", null);

		// In request order: login had no cookie yet, /app/list gets sid, /other lies outside
		// Path=/app, and the last /other carries lang.
		assertEquals("[-, sid=abc, -, lang=ko]", cookies.toString());
	}

	@Test
	public void cookieWithExpiryOutlivesRestartUntilRemoved() throws Exception {
		// An expiry after 12:00 and under twelve hours ahead, which the hour format must keep.
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MINUTE, 2);
		// In 12-hour form, an expiry such as 14:02 would be written as 02:02, a time already past,
		// and the cookie would be dropped. Moving any morning hour up to 12 makes sure that case
		// is tested.
		if (expiry.get(Calendar.HOUR_OF_DAY) < 12) {
			expiry.set(Calendar.HOUR_OF_DAY, 12);
		}
		String expires = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.ENGLISH).format(expiry.getTime());
		Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -1);
		// This Expires lies a day in the past, so old=1 is never stored or sent, which the second
		// "-" shows.
		setCookies.put("/login", "old=1; Expires=" + new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.ENGLISH).format(past.getTime()));
		text("/login", null);
		setCookies.put("/remember", "keep=yes; Path=/; Expires=" + expires);
		text("/remember", null);
		setCookies.put("/blank", "blank=; Path=/; Expires=" + expires);
		text("/blank", null);
		// Cookies for this host are expected in a file named 0.0.1.txt under cookieFilePath.
		File cookieFile = new File(requester.cookieFilePath(), "0.0.1.txt");
		assertTrue(cookieFile.exists());

		// A new singleton acts as an app restart, so the cookies sent next must come from the
		// file.
		AppTestSupport.resetHttpRequester();
		requester = HttpRequester.instance(RuntimeEnvironment.getApplication());
		text("/list", null);

		requester.getCookieManager().removeCookies("127.0.0.1", new String[] {"keep", "blank"});
		assertFalse(cookieFile.exists());
		text("/list", null);
		// blank= shows that a cookie with an empty value is kept and sent, both before and after
		// the restart.
		assertEquals("[-, -, keep=yes, keep=yes; blank=, -]", cookies.toString());
	}

	@Test
	public void sessionCookieAndJdkCookies() {
		SimpleHttpClient.setSessionCookie("JSESSIONID=42");
		assertEquals("JSESSIONID=42", SimpleHttpClient.getSessionCookie());
		try {
			// enableCookie installs a JDK CookieManager as the process-wide default, so the
			// finally block resets it for later tests.
			SimpleHttpClient.enableCookie();
			assertTrue(CookieHandler.getDefault() instanceof CookieManager);
		} finally {
			CookieHandler.setDefault(null);
		}
	}
}
