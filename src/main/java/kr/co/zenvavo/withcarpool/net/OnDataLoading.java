package kr.co.zenvavo.withcarpool.net;

/**
 * 서버의 요청을 통해 얻은 데이터 결과에 대한 결과를 전달받는 리스너.
 */
public interface OnDataLoading {
	/**
	 * 서버 요청에 대한 응답 결과를 전달받도록 한다.
	 * 
	 * @param key 요청에 대한 Key값이 콜백으로 전달
	 * @param resultCode 요청 결과 코드 (ResponseData 의 RESULT_*, EXCEPTION_* 상수)
	 * @param dataObj 결과값
	 */
	public void onLoaded(int key, int resultCode, BaseData dataObj);
}
