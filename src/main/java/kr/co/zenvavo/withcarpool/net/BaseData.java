/*
 * Describes a loaded result as a result code, a data-type code and a body whose Java type the
 * caller must cast to.
 */
package kr.co.zenvavo.withcarpool.net;

public interface BaseData {
	public final static int RESULT_OK = 0;
	public final static int RESULT_FAIL = 1;	
	
	public final static int TYPE_ERROR = 0;
	public final static int TYPE_TEXT = 1;
	public final static int TYPE_BINARY = 2;
		
	public int getResultCode();
	public int getDatatype();	
	public Object getBody();
}
