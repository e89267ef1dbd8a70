/*
 * Runs one HTTP request on a worker thread and posts the outcome back to HttpRequester's handler.
 * run() resolves the url. loadResponseData opens an HttpURLConnection, applies cookies and then
 * writes a url-encoded or multipart body or uses GET. It follows 301/302 by recursion and turns a
 * 200 body into text or a cache file; any other status or exception becomes a ResponseData with
 * its own code. The result, the listener and the key go out in one LOADING_RES message.
 */
package kr.co.zenvavo.withcarpool.net;

import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kr.co.zenvavo.withcarpool.net.data.StringData;

import org.apache.http.conn.ConnectTimeoutException;

public class SimpleHttpClient implements Runnable {
	private static final String TAG = "SimpleHttpClient";
	
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_DATA = "data";
	public static final String SUCESS_CODE = "SUCCESS";
	public static final String LOGIN_CODE = "LOGIN";
	
	/**
	 * Used for both the connect and the read timeout, in milliseconds: a server that will not
	 * connect fails after about 10 s, and a stalled body fails after 10 s without data.
	 */
	private final int CONNECTION_TIMEOUT = 10000;
	
	private final String HTTP_METHOD_POST = "POST";
	private final String HTTP_METHOD_GET = "GET";
	/**
	 * The multipart body opens its part with "--" plus this value and ends with "--" plus this
	 * value plus "--"; the Content-type header must carry the same string.
	 */
	private final String HEADER_VALUE_BOUNDARY = "-----IMagnet-multipart-boudary------------------------";
	private final String HEADER_KEY_CONTENT_TYPE = "Content-type";
	private final String HEADER_VALUE_URLENCODED = "application/x-www-form-urlencoded;charset=utf-8";
	private final String HEADER_VALUE_MULIPART = "multipart/form-data;boundary=" + HEADER_VALUE_BOUNDARY;
	private final String BODY_CHARSET_UTF8 = "utf-8";
	
	private final int BUF_SIZE = 4096;
	
	private final String HEADER_KEY_CONNECTION = "Connection";
	private final String HEADER_KEY_KEEP_ALIVE = "Keep-Alive";
	
	/**
	 * Static and shared by every client thread, which is why its accessors are synchronized.
	 */
	private static String sessionCookie;
	private static String userAgent;
	static {
		// Read once when the class loads and sent as User-Agent on every connection.
		userAgent = System.getProperty("http.agent");
	}
	
	/**
	 * 전달된 RequestData를 이용해 서버에 요청하여 응답을 RequestHandler 로 통보하는 작업을 수행한다.
	 */

	protected HttpRequester.HttpHandler handler;
	protected RequestData requestData;
	/**
	 * The request key from HttpRequester; it goes back as arg2 so the listener can match the
	 * response to its request.
	 */
	protected int messageKey;
	protected HttpCookieManager httpCookieManager; 
	
	/**
	 * 생성자.
	 * @param httpHandler 서버의 요청에 따른 응답을 전달받을 핸들러.
	 * @param requestData 서버에 요청할 정보
	 * @param messageWhat 응답 메시지에 담아 돌려줄 요청 Key값
	 * @param cookieManager 요청/응답의 쿠키를 관리할 객체
	 */
	public SimpleHttpClient(HttpRequester.HttpHandler httpHandler, RequestData requestData, int messageWhat, HttpCookieManager cookieManager) {
		// Only stores references; no network work happens until run() executes on the worker
		// thread.
		this.handler = httpHandler;
		this.requestData = requestData;
		this.messageKey = messageWhat;
		this.httpCookieManager = cookieManager;
		
	}
	
	/**
	 * 로그인된 사용자 정보를 처리하기 위해 사용되는 쿠키 정보를 얻음.
	 * @return 로그인 이후 설정된 쿠키 값.
	 */
	public static synchronized String getSessionCookie() {
		return sessionCookie;
	}
	
	/**
	 * 로그인된 사용자 정보를 처리하기 위해 필요한 쿠키 정보를 설정함.
	 * @param cookie 로그인 이후 설정된 쿠키 값.
	 */
	public static synchronized void setSessionCookie(String cookie) {
		sessionCookie = cookie;
	}

	/**
	 * 멤버로 전달된 데이터를 통해 서버 요청을 수행한다.
	 */
	public void run() {
		String urlPath;
		String url = requestData.getUrl();
		boolean useSSL = requestData.isUseSSL();
		
		Log.d(TAG, ">>> url : {}" + url);
		Log.d(TAG, ">> {}" + requestData.getParams());
		Log.d(TAG, ">> userAgent: " + userAgent);

		// 데이터를 요청할 url 주소를 생성한다.
		if(url.startsWith("/")) {
			urlPath = (useSSL ? "https://" : "http://") + HttpRequester.SERVER_URL + requestData.getUrl();
		} else {
			String tmpUrl = url.toLowerCase(Locale.getDefault());
			if(tmpUrl.startsWith("https://") || tmpUrl.startsWith("http://")) {
				urlPath = url;
			} else {
				// Any other form, such as "list.do", ends the thread without posting a message, so
				// the listener is never called.
				return;
			}
		}
		
		ResponseData resData = loadResponseData(urlPath);
		if(resData != null) {
			resData.setListener(requestData.getDataListener());		
		}

		// arg1 is always LOADING_STATUS_COMPLETED, the status HttpHandler requires before it calls
		// the listener, and arg2 carries the key.
		Message msg = handler.obtainMessage();
		msg.what = HttpRequester.LOADING_RES;
		msg.arg1 = HttpRequester.LOADING_STATUS_COMPLETED;
		msg.arg2 = this.messageKey;
		msg.obj = resData;
		handler.sendMessage(msg);
	}
	
	/**
	 * Builds a ResponseData for every handled outcome. A redirect calls this method again with the
	 * Location url, one level of recursion per hop.
	 */
	private ResponseData loadResponseData(String urlPath) {
		HttpURLConnection conn;
		ResponseData resData = null;
		try {
			URL url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			// All request properties are set before the switch, because writing a body or reading
			// the status opens the connection, and properties cannot be changed after that.
			conn.setRequestProperty(HEADER_KEY_CONNECTION, HEADER_KEY_KEEP_ALIVE);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setDoInput(true);
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setReadTimeout(CONNECTION_TIMEOUT);
			setCookies(conn);
            
			// A method value outside these three cases sends no body and leaves
			// HttpURLConnection's default GET.
			switch(requestData.getMethod()) {
			case RequestData.REQUEST_POST:
				executePost(conn);
				break;
			case RequestData.REQUEST_DOWNLOAD:
				// Downloads send no params; the map only carries the local cachePath.
				conn.setRequestMethod(HTTP_METHOD_GET);
				break;
			case RequestData.REQUEST_UPLOAD:
				executeMultipart(conn);
				break;
			}

			// 서버 응답에 대한 상태를 확인... 200 인 경우 순조롭게 통신이 이루어졌다. 
			int statusCode = conn.getResponseCode();
			
			// Only 200 counts as success; other 2xx codes such as 204 become RESULT_HTTP_FAIL, and
			// cookies are stored only from a 200 response.
			if(statusCode == HttpURLConnection.HTTP_OK) {
				getCookies(conn);
				resData = getResponseData(conn);
			} else if(statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM) {
				// 상태 = 302는 다른 URL로 이동 -> 감지하여 URL을 가져옴
				String location = getRedirectLocation(conn);
                // 새로운 URL로 연결하여 다시 요청한다.
                resData = loadResponseData(location);
			} else {
                // The status is sent as text, e.g. a 404 gives RESULT_HTTP_FAIL with data "404";
                // getResponseCode returns the status already read.
                resData = new ResponseData(ResponseData.RESULT_HTTP_FAIL, new StringData(Integer.toString(conn.getResponseCode())));
			}
		} catch(SocketException e) {
			// SocketException, SocketTimeoutException and ConnectTimeoutException are all
			// IOException subclasses, so these clauses must stay ahead of the IOException clause;
			// after it they would be unreachable, which Java rejects.
			resData = new ResponseData(ResponseData.EXCEPTION_SOCKET, new StringData(e.getMessage()));
			e.printStackTrace();
		} catch(SocketTimeoutException e) {
			resData = new ResponseData(ResponseData.EXCEPTION_SOCKET_TIMEOUT, new StringData(e.getMessage()));
			e.printStackTrace();
		} catch(ConnectTimeoutException e) {
			// ConnectTimeoutException 은 apache http 만들어져 있음
			resData = new ResponseData(ResponseData.EXCEPTION_CONNECTION_TIMEOUT, new StringData(e.getMessage()));
			e.printStackTrace();
		} catch(MalformedURLException e) {
			resData = new ResponseData(ResponseData.EXCEPTION_MALFORMEDURLEXCEPTION, new StringData(e.getMessage()));
			e.printStackTrace();
		} catch (IOException e) {
			resData = new ResponseData(ResponseData.EXCEPTION_IOEXCEPTION, new StringData(e.getMessage()));
			e.printStackTrace();
		} catch (InstantiationException e) {
			// These two come from the throws clause of getResponseData.
			resData = new ResponseData(ResponseData.EXCEPTION_INSTANTIATIONEXCEPTION, new StringData(e.getMessage()));
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			resData = new ResponseData(ResponseData.EXCEPTION_ILLEGALACCESSEXCEPTION, new StringData(e.getMessage()));
			e.printStackTrace();
		}
		// Attached on the error paths too, so the listener also receives failures.
		if(resData != null) {
			resData.setListener(requestData.getDataListener());		
		}
		return resData;
	}
		
	//================================================================================
	// Cookie 관리 method
	//================================================================================
	private void setCookies(HttpURLConnection conn) {
		// Must run before any body is written, while the connection still accepts headers.
		httpCookieManager.applyCookies(conn);
	}

	private void getCookies(HttpURLConnection conn) {
		httpCookieManager.storeCookies(conn);
	}

	//================================================================================
	// HttpURLConnection 별 method
	//================================================================================
	private String getRedirectLocation(HttpURLConnection conn) {
		// A null or relative value makes new URL throw, which is reported as
		// EXCEPTION_MALFORMEDURLEXCEPTION.
		return conn.getHeaderField("Location");
	}

	//================================================================================
	// POST , MultiPart
	//================================================================================
	private void executeMultipart(HttpURLConnection conn) throws IOException {
		// Sends exactly one part, the file named by attachFile, with its full local path as the
		// filename; with null params the body stays empty.
		DataOutputStream os = null;
		FileInputStream in = null;
		try {
			// 첨부 파일 하나를 multipart/form-data 형식으로 전송한다.
			conn.setRequestMethod(HTTP_METHOD_POST);
			conn.setDoOutput(true);
			conn.setRequestProperty(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_MULIPART);
			os = new DataOutputStream(conn.getOutputStream());
			if(requestData.getParams() != null) {
				String path = (String) requestData.getParams().get(RequestData.REQUEST_PARAM_ATTACH_FILE);
				os.writeBytes("--" + HEADER_VALUE_BOUNDARY + "\r\n");
				os.writeBytes("Content-Disposition: form-data; name=\"" + RequestData.REQUEST_PARAM_ATTACH_FILE + "\";filename=\"" + path + "\"\r\n");
				os.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
				// 파일을 읽어들일 스트림
				File file = new File(path);
				in = new FileInputStream(file);
				// 파일을 읽어들일 버퍼를 잡는다
				int bytesAvailable = in.available();
				// Chunk sizes come from available(): a 10000-byte file is read as 4096, 4096 and
				// 1808 bytes, then available() is 0, read(buffer, 0, 0) returns 0 and the loop
				// ends. An empty file skips the loop and sends only the part headers and
				// boundaries.
				int bufferSize = Math.min(bytesAvailable, BUF_SIZE);
				byte[] buffer = new byte[bufferSize];
				// 첫번째 버퍼를 읽어들인다
				int bytesRead = in.read(buffer, 0, bufferSize);
				// 데이터를 읽어들일 수 있을때 까지 반복
				while (bytesRead > 0) {
					os.write(buffer, 0, bufferSize);
					bytesAvailable = in.available();
					bufferSize = Math.min(bytesAvailable, BUF_SIZE);
					bytesRead = in.read(buffer, 0, bufferSize);
				}
				os.writeBytes("\r\n");
				os.writeBytes("--" + HEADER_VALUE_BOUNDARY + "--\r\n");
				in.close();
			}
			os.flush();
			os.close();
		} finally {
			// 예외인 경우 수행되도록. 예외를 넘기기 위해 catch 구문을 사용하지 않음
			if(os != null) {
				// Any exception from a second close after the normal one is swallowed here. The
				// finally block matters on exception paths, whose exceptions still reach
				// loadResponseData.
				try {os.close();} catch (Exception e) {}
			}
			if(in != null) {
				try {in.close();} catch (Exception e) {}
			}
		}
	}
	
	protected void executeGet(HttpURLConnection conn) throws ProtocolException {
		conn.setRequestMethod(HTTP_METHOD_GET);
	}
	
	protected void executePost(HttpURLConnection conn) throws IOException {
		OutputStream os = null;
		try {
			// The method, doOutput and Content-type must be set before getOutputStream, which
			// opens the connection.
			conn.setRequestMethod(HTTP_METHOD_POST);
			/*
			 *  POST action="application/x-www-form-urlencoded"
			 *  param1=1&param2=2
			 */
			conn.setDoOutput(true);
			conn.setRequestProperty(HEADER_KEY_CONTENT_TYPE, HEADER_VALUE_URLENCODED);
			// Null or empty params produce an empty body.
			String encoded = combineUrlencoded(requestData.getParams());
			os = new BufferedOutputStream(conn.getOutputStream());
			os.write(encoded.getBytes(BODY_CHARSET_UTF8));
			os.flush();
			os.close();
		} finally {
			// 예외인 경우 수행되도록. 예외를 넘기기 위해 catch 구문을 사용하지 않음
			if(os != null) {
				try {os.close();} catch (Exception e) {}
			}
		}
	}
	
	//================================================================================
	// 응답 메소드
	//================================================================================
	/**
	 * 데이터를 읽어서 String 타입으로 만듬.
	 */
	protected String reciveTextData(HttpURLConnection conn) throws UnsupportedEncodingException, IOException {
		BufferedReader in = null;
		// Collects the whole body in memory, decoded as UTF-8; an empty body returns "", never
		// null.
		StringBuffer sb = new StringBuffer();
		try {
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), BODY_CHARSET_UTF8));
			int read;
			char[] readBuf = new char[BUF_SIZE];
			while (true) {
				read = in.read(readBuf, 0, BUF_SIZE);
				if (read == -1) {
					in.close();
					break;
				}
				sb.append(readBuf, 0, read);
			}
		} finally {
			// 예외인 경우 수행되도록. 예외를 넘기기 위해 catch 구문을 사용하지 않음
			if(in != null) {
				try {in.close();} catch (Exception e) {}
			}
		}
		return sb.toString();
	}
	
	protected ResponseData getResponseData(HttpURLConnection conn) throws UnsupportedEncodingException, IOException, InstantiationException, IllegalAccessException {
		ResponseData resData = null;
		// The branch follows the request method, not the response type: downloads go to a file,
		// and everything else is read as text.
		if(requestData.getMethod() == RequestData.REQUEST_DOWNLOAD) {
			String data = reciveBinaryData(conn);
			Log.d(TAG, "JSON={} " + data);
			if(data != null) {
				// For downloads the payload is the cache file path, not the content.
				resData = new ResponseData(ResponseData.RESULT_OK, new StringData(data));
			} else {
				resData = new ResponseData(ResponseData.RESULT_NO_RECIVED, new StringData("no data"));
			}
		} else {
			String data = reciveTextData(conn);
			Log.d(TAG, "JSON={} " + data);
			// Logged as JSON but not parsed; the raw text is wrapped unchanged.
			if(data != null && data.length() > 0) {
				resData = getResponseDataFromString(data);			
			} else {
				resData = new ResponseData(ResponseData.RESULT_NO_RECIVED, new StringData("no data"));
			}
		}
		return resData;
	}

	
	//================================================================================
	
	/**
	 * 응답을 캐시 파일에 저장하고, 받은 크기가 Content-Length 와 같으면 파일 경로를 반환한다.
	 */
	private String reciveBinaryData(HttpURLConnection conn) throws IOException {
		String dataFilePath = null;
    	BufferedInputStream in = null;
    	BufferedOutputStream out = null;
    	// Relies on the cachePath entry that requestLoadBinary puts in params.
    	String cacheFilePath = (String) requestData.getParams().get(RequestData.REQUEST_PARAM_CACHE_PATAH);
    	File cacheFile = new File(cacheFilePath);
		int contentLength;
		try {
			contentLength = conn.getContentLength();
    		// A length of 0, or -1 when it is unknown or larger than Integer.MAX_VALUE, skips the
    		// read, so the file length stays 0 and null is returned.
    		if(contentLength > 0) {
    			in = new BufferedInputStream(conn.getInputStream());
    			out = new BufferedOutputStream(new FileOutputStream(cacheFile));
    			
    			int read;
    			byte[] readBuf = new byte[BUF_SIZE];
    			while(true) {
            		read = in.read(readBuf, 0, BUF_SIZE);
            		if(read == -1) {
            			in.close();
        				out.close();
            			break;
            		}
            		out.write(readBuf, 0, read);
    			}
    		}
    	} finally {
			if(in != null) {
				try {
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if(out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
    	}
    	
    	long fileSize = cacheFile.length();
    	// Size shows whether the transfer is complete: Content-Length 5000 with 5000 bytes written
    	// returns the path. A connection that ends at 3000 bytes returns null, while the partial
    	// file stays at that path.
    	if(fileSize > 0 && contentLength == fileSize) {
    		// 데이터 파일 생성
    		dataFilePath = cacheFilePath;
    	}
    	return dataFilePath;
	}

	private ResponseData getResponseDataFromString(String data) {
		ResponseData resData;
		// getResponseData passes only non-empty text, so in use this returns RESULT_OK with the
		// body as data.
		if(data != null && data.length() > 0) {
			resData = new ResponseData(ResponseData.RESULT_OK, new StringData(data));			
		} else {
			resData = new ResponseData(ResponseData.RESULT_NO_RECIVED, new StringData("no data"));
		}
		return resData;
	}

	//================================================================================
	
	/**
	 * 전달된 parameter Map을 아래와 같은 형태의 urlencoded 패턴으로 조합한다.
	 * param1=1&param2=2
	 */
	private String combineUrlencoded(Map<String, Object> params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if(params != null && params.size() > 0) {
			Set<Map.Entry<String, Object>> valueSet = params.entrySet();
			Iterator<Map.Entry<String, Object>> iter = valueSet.iterator();
			Map.Entry<String, Object> entry;
			boolean isFirst = true;
			while(iter.hasNext()) {
				entry = iter.next();
				if(isFirst) {
					isFirst = false;
				} else {
					sb.append('&');
				}
				// Keys are appended raw and values are UTF-8 url-encoded through toString(), in
				// the map's iteration order; e.g. {a="x y", b=1} gives "a=x+y&b=1".
				sb.append(entry.getKey()).append('=')
					.append(URLEncoder.encode(entry.getValue().toString(),"utf-8"));
			}
		}
		return sb.toString();
	}
	
	/**
	 * cookie 저장 가능하게 함
	 */
	public static void enableCookie() {
		// Installs a process-wide default CookieHandler that affects every HttpURLConnection in
		// the app; its default policy accepts cookies only from the server that set them.
		CookieManager cookieManager = new CookieManager();
		CookieHandler.setDefault(cookieManager);
	}
	
}
