/*
 * Carries one request from HttpRequester to SimpleHttpClient: the url, the params map, the
 * listener to call back, and which of three send methods to use. The params map also carries local
 * file paths.
 */
package kr.co.zenvavo.withcarpool.net;

import java.util.Map;

/**
 * 서버에 요청하기 위한 값을 담는 클래스
 */
public class RequestData {
	public static final String REQUEST_PARAM_DATA_PATH = "dataPath";
	/**
	 * Local path of the file sent as the single multipart part; uploadBinary checks that the file
	 * exists before queuing.
	 */
	public static final String REQUEST_PARAM_ATTACH_FILE = "attachFile";
	/**
	 * Set by requestLoadBinary and read by the download path to know where to write the response
	 * body.
	 */
	public static final String REQUEST_PARAM_CACHE_PATAH = "cachePath";
	/**
	 * POST sends params url-encoded, DOWNLOAD sends a GET and saves the body to cachePath, and
	 * UPLOAD sends attachFile as multipart.
	 */
	public static final int REQUEST_POST = 0;
	public static final int REQUEST_DOWNLOAD = 1;
	public static final int REQUEST_UPLOAD = 2;

	// 요청할 서버 URL
	private String url;
	// 요청 파라미터
	private Map<String,Object> params;
	// 보안이 필요한지 선택
	private boolean useSSL;
	// 요청에 대한 응답을 받았을때 받을 리스너
	private OnDataLoading dataListener;
	// 요청에 대한 방법 - REQUEST_POST, REQUEST_DOWNLOAD, REQUEST_UPLOAD
	private int method;

	/**
	 * Leaves url, params and listener null, so they are set through the setters before the object
	 * is queued.
	 */
	public RequestData() {
		this(null, null, null, REQUEST_POST, false);
	}
	
	public RequestData(String url, Map<String,Object> params, OnDataLoading dataListener) {
		this(url, params, dataListener, REQUEST_POST, false);
	}

	public RequestData(String url, Map<String,Object> params, OnDataLoading dataListener, int method) {
		this(url, params, dataListener, method, false);
	}
	
	/**
	 * useSSL only affects urls that start with "/", where it picks https or http before
	 * SERVER_URL; absolute urls keep their own scheme.
	 */
	public RequestData(String url, Map<String,Object> params, OnDataLoading dataListener, int method, boolean useSSL) {
		this.url = url;
		this.params = params;
		this.setUseSSL(useSSL);
		this.setDataListener(dataListener);
		this.method = method;
	}
	
	/**
	 * URL을 가져옴
	 * @return 요청할 서버 URL
	 */
	public String getUrl() {
		return url;
	}
	/**
	 * URL 주소를 설정함
	 * @param url 요청할 서버 URL
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	/**
	 * 전달할 파라미터를 가져옴
	 * @return 요청 파라미터
	 */
	public Map<String, Object> getParams() {
		return params;
	}
	/**
	 * 요청할 파라미터를 받음
	 * @param params 요청 파라미터
	 */
	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
	/**
	 * SSL사용의 유무를 가져옴
	 * @return 보안이 필요한지 선택
	 */
	public boolean isUseSSL() {
		return useSSL;
	}
	/**
	 * SSL 사용의 유무를 설정함
	 * @param useSSL 보안이 필요한지 선택
	 */
	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}
	/**
	 * DataListener 를 가져옴
	 * @return 결과 수신용 리스너
	 */
	public OnDataLoading getDataListener() {
		return dataListener;
	}
	
	/**
	 * DataListener 를 설정
	 * @param dataListener 결과 수신용 리스너 
	 */
	public void setDataListener(OnDataLoading dataListener) {
		this.dataListener = dataListener;
	}
	public int getMethod() {
		return method;
	}
	public void setMethod(int method) {
		this.method = method;
	}

}
