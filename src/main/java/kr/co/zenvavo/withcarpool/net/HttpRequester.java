/*
 * Queues server requests as Handler messages, runs each one on its own worker thread and hands the
 * result back to a listener for that request. sendRequestMessage posts a LOADING_REQ message that
 * carries a key and a RequestData. HttpHandler starts a SimpleHttpClient thread for it. That
 * client posts a LOADING_RES message with the same key, which HttpHandler turns into an
 * OnDataLoading.onLoaded call. One process-wide instance owns the Handler and the cookie manager
 * that every request shares.
 */
package kr.co.zenvavo.withcarpool.net;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HttpRequester {
	public static final String TAG = "HttpRequest";
	public static final String SERVER_HOST = "app-server.example";
	public static final String SERVER_URL =  SERVER_HOST + "/carpool";
	public static final String[] MENU_LINKS = {"/carpool/list.do", "/carpool/register.do", "/mycarpool/list.do", "/carpool/history.do", "/etc/more.do"};
	public static final String FIELD_MESSAGE = "message";
	public static final int KEY_BANNER = 10001;
	public static final int LOADING_REQ = 2400;
	public static final int LOADING_RES = 2500;
	public static final int LOADING_STATUS_COMPLETED = 2;
	
	/**
	 * Created lazily by instance(Context); until that has run, instance() returns null.
	 */
	private static HttpRequester dataLoader;
	private static int nextKey = 0;

	private HttpCookieManager cookieManager;
	/**
	 * Built with no Looper argument, so it binds to the Looper of the thread that constructs the
	 * singleton. That thread must have a Looper, and every request start and every onLoaded
	 * callback runs on it.
	 */
	private HttpHandler handler = new HttpHandler(this);
	
	Context context;
	
	public static HttpRequester instance(Context ctx) {
		if (dataLoader == null) {
			dataLoader = new HttpRequester(ctx);
		}
		return dataLoader;
	}
	
	public static HttpRequester instance() {
		return dataLoader;
	}
	
	public static int getNextKey() {
		// Pre-increments, then wraps: after MAX_VALUE-1 the next value is MAX_VALUE % MAX_VALUE =
		// 0, so keys run 1, 2, … and restart at 0.
		nextKey = ++nextKey % Integer.MAX_VALUE;
		return nextKey;
	}
	
	private HttpRequester(Context ctx) {
		this.context = ctx;
		cookieManager = new HttpCookieManager(cookieFilePath());
	}
	
	public String cookieFilePath() {
		// Returns a directory path, not a file path; getDir creates the private directory when it
		// is absent.
		File rootDir = context.getDir("cookies", Context.MODE_PRIVATE);
		return rootDir.getAbsolutePath();
	}
	
	/**
	 * 응답정보를 저장하기 위한 파일의 경로를 생성한다.
	 * @return 저장하기 위한 파일의 경로
	 */
	private String cacheFilePath() {
		File cacheDir = context.getDir("cache", Context.MODE_PRIVATE);
		if(cacheDir.exists() == false) {
			cacheDir.mkdirs();
		}
		// A random UUID name gives each download a distinct file, so concurrent downloads do not
		// write to one path.
		String fileName = UUID.randomUUID().toString();		
		String cachePath = getPath(cacheDir, fileName);
		return cachePath;
	}
	/**
	 * 디렉토리에 파일을 추가한 경로를 생성한다.
	 * @param dir 경로가 될 디렉토리
	 * @param name 추가할 파일명
	 * @return 생성된 파일 경로
	 */
	private static String getPath(File dir, String name) {
		String path = dir.getAbsolutePath();
		// Avoids a doubled separator: "/a/cache/" plus "x" and "/a/cache" plus "x" both give
		// "/a/cache/x".
		if(path.charAt(path.length() - 1) == File.separatorChar) {
			path += name;
		} else {
			path += File.separatorChar + name;
		}
		return path;
	}
	
	/**
	 * 서버에 요청을 보내고 결과 응답을 지정된 Key를 통해 전달하는 메소드.
	 * 서버의 요청의 응답은 별도의 Thread를 통해 오랜시간이 걸리더라도 UI Thread는 다른 동작을 할 수 있다.
	 * 
	 * @param key 서버 요청에 대한 작업 관리를 위해 전달되는 Key값 - 매우중요함
	 * @param reqData 서버에 요청할 정보
	 */
	public void requestLoad(int key, RequestData reqData) {
		sendRequestMessage(key, reqData);
		Log.d(TAG, "loadString: key = " + key);
	}
	
	/**
	 * 텍스트형식의 응답을 받는 서버요청.
	 */
	public void requestText(int key, String url, Map<String,Object> params, OnDataLoading dataListener) {
		Log.d(TAG, "loadString: key = " + key);
		RequestData reqData = new RequestData(url, params, dataListener, RequestData.REQUEST_POST);
		sendRequestMessage(key, reqData);
	}
	
	public void requestLoadBinary(int key, String url, Map<String,Object> params, OnDataLoading dataListener) {
		if(params == null) {
			// The cache path reaches SimpleHttpClient inside the params map, so a map supplied by
			// the caller is modified in place.
			params = new HashMap<String, Object>();
		}
		String cachePath = cacheFilePath();
		params.put(RequestData.REQUEST_PARAM_CACHE_PATAH, cachePath);
		RequestData reqData = new RequestData(url, params, dataListener, RequestData.REQUEST_DOWNLOAD);
		sendRequestMessage(key, reqData);
	}

	public void uploadBinary(int key, RequestData reqData) {
		// Both checks return without posting a message, so the listener is never called for a
		// missing file. The request keeps whatever method reqData already holds; a multipart body
		// is written only for REQUEST_UPLOAD.
		String path = (String) reqData.getParams().get(RequestData.REQUEST_PARAM_ATTACH_FILE);
		if(path == null || path.isEmpty()) {
			// 첨부할 데이터가 없음
			return; 
		}
		File binFile = new File(path);
		if(!binFile.exists()) {
			// 첨부할 데이터 화일 없음
			return;
		}
		sendRequestMessage(key, reqData);
	}
	
	
	public HttpCookieManager getCookieManager() {
		return cookieManager;
	}

	private void sendRequestMessage(int key, RequestData data) {
		// On request messages arg1 carries the key; the response message moves the key to arg2 and
		// uses arg1 for the status.
		Message msg = handler.obtainMessage(LOADING_REQ);
		msg.arg1 = key;
		msg.obj = data;
		handler.sendMessage(msg);
	}

	public static class HttpHandler extends Handler {
		private HttpRequester controller;
		
		HttpHandler(HttpRequester controller) {
			this.controller = controller;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case LOADING_REQ:
				handleRequestMessage(msg);
				break;
			case LOADING_RES:
				handleResponseMessage(msg);
				break;
			}
		}
		
		private void handleResponseMessage(Message msg) {
			int key = msg.arg2;
			Log.d(TAG, "handleMessage: key = " + key);

			ResponseData resData = (ResponseData)msg.obj;
			OnDataLoading listener = resData.getListener();
			if(listener != null && msg.arg1 == HttpRequester.LOADING_STATUS_COMPLETED) { // 작업이 끝난 상태코드가 아니거나 listener 가 null일 경우 pass
				listener.onLoaded(key, resData.getResultCode(), resData.getData());
			}			
		}
		
		private void handleRequestMessage(Message msg) {
			// Starts one new thread per request, so responses can arrive in any order; the key,
			// not the arrival order, pairs each response with its request.
			Thread thread = new Thread(new SimpleHttpClient(this, (RequestData)msg.obj, msg.arg1, controller.getCookieManager()));
			thread.start();
		}
	}
	
}
