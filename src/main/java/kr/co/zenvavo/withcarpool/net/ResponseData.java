/*
 * Holds the outcome of one request: a result code, a BaseData payload and the listener that should
 * receive it. SimpleHttpClient fills it on its worker thread, and HttpHandler reads it on the
 * Looper thread to call onLoaded.
 */
package kr.co.zenvavo.withcarpool.net;

public class ResponseData {
	// 성공
	public final static int RESULT_OK = 0;
	// 실패
	public final static int RESULT_FAIL = 1;
	// 응답이 XML 형식과 다른 경우
	public final static int RESULT_PARSING_FAIL = 2;
	// 서버 응답을 받지 못한 경우
	public final static int RESULT_NO_RECIVED = 3;
	// HTTP 에러가 발생한 경우
	public final static int RESULT_HTTP_FAIL = 4;

	// LOGIN 필요함
	public final static int RESULT_LOGIN_FAIL = 5;
	
	// Exception - MalformedURLException
	public final static int EXCEPTION_MALFORMEDURLEXCEPTION = 11;
	// Exception - IOException 
	public final static int EXCEPTION_IOEXCEPTION = 12;
	// Exception - InstantiationException 
	public final static int EXCEPTION_INSTANTIATIONEXCEPTION = 13;
	// Exception - IllegalAccessException 
	public final static int EXCEPTION_ILLEGALACCESSEXCEPTION = 14;
	// Exception - SocketException 
	public final static int EXCEPTION_SOCKET = 15;
	// Exception - ConnectionTimeoutException 
	public final static int EXCEPTION_CONNECTION_TIMEOUT = 16;
	// Exception - SocketTimeoutException 
	public final static int EXCEPTION_SOCKET_TIMEOUT = 17;

	// 서버 요청에 대한 결과 메시지에 대한 리스너.
	private OnDataLoading listener;

	/**
	 * RESULT_* values (0–5) come from an HTTP exchange and EXCEPTION_* values (11–17) from a
	 * caught exception, so a code of 11 or more means an exception ended the request.
	 */
	private int resultCode;
	
	// 메세지 데이터 - extends BaseData class
	private BaseData data;

	/**
	 * Leaves the listener null; SimpleHttpClient attaches it later with setListener, and a null
	 * listener makes HttpHandler skip the callback.
	 */
	public ResponseData(int resultCode, BaseData data) {
		this(resultCode, data, null);
	}
	
	/**
	 * 생성자: 메시지를 처리할 리스너를 전달하기 위한 데이터 구조체 생성
	 * @param resultCode 요청 결과에 대한 상태 정보
	 * @param data 서버의 요청에 대한 결과 문서
	 * @param listener 응답을 처리할 리스너
	 */
	public ResponseData(int resultCode, BaseData data, OnDataLoading listener) {
		this.resultCode = resultCode;
		this.data = data;
		this.listener = listener;
	}
	
	/**
	 * 레스폰스 결과 코드 값 반환<br />
	 * resultCode 은 ResponseData 의 상수 변수 참조
	 * <pre>
	 * public final static int RESULT_OK 성공 <br />
	 * public final static int RESULT_FAIL 실패 <br />
	 * public final static int RESULT_PARSING_FAIL 응답이 XML 형식과 다른 경우 <br />
	 * public final static int RESULT_NO_RECIVED 서버 응답을 받지 못한 경우 <br />
	 * public final static int RESULT_HTTP_FAIL HTTP 에러가 발생한 경우 <br />
	 * public final static int RESULT_LOGIN_FAIL LOGIN 필요함 <br />
	 * </pre>
	 * @return 요청 결과에 대한 상태 정보
	 */
	public int getResultCode() {
		return resultCode;
	}

	/**
	 * 레스폰스 결과 코드 값  설정<br />
	 * resultCode 은 ResponseData 의 상수 변수 참조
	 * <pre>
	 * public final static int RESULT_OK = 성공
	 * public final static int RESULT_FAIL = 실패
	 * public final static int RESULT_PARSING_FAIL = XML 형식과 다른 경우
	 * public final static int RESULT_NO_RECIVED = 서버 응답을 받지 못한 경우
	 * public final static int RESULT_HTTP_FAIL = HTTP 에러가 발생한 경우
	 * public final static int RESULT_LOGIN_FAIL = LOGIN 필요함
	 * </pre>
	 * @param resultCode 요청 결과에 대한 상태 정보
	 */
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * 서버의 응답을 받게될 리스너를 가져옴
	 * @return 응답 결과를 처리할 리스너
	 */
	public OnDataLoading getListener() {
		// HttpHandler takes the listener from here, not from the RequestData.
		return listener;
	}

	/**
	 * 서버의 응답을 받게될 리스너를 설정함
	 * @param listener 응답 결과를 처리할 리스너
	 */
	public void setListener(OnDataLoading listener) {
		this.listener = listener;
	}

	/**
	 * 서버 응답에 대한 결과 문서의 데이터를 가져옴
	 * @return 서버 응답에 대한 결과 문서
	 */
	public BaseData getData() {
		// SimpleHttpClient always stores a StringData here: the response text, the saved file path
		// for downloads, the HTTP status as text (e.g. "404"), "no data", or an exception message,
		// which may be null.
		return data;
	}

	/**
	 * 서버 응답에 대한 결과 문서의 데이터를 설정함
	 * @param data 서버 응답에 대한 결과 문서
	 */
	public void setData(BaseData data) {
		this.data = data;
	}
	
	
		
}
