/*
 * Wraps a string as text-typed BaseData, returning that string as the body alongside a result code
 * that can be changed after construction.
 */
package kr.co.zenvavo.withcarpool.net.data;

import kr.co.zenvavo.withcarpool.net.BaseData;

public class StringData implements BaseData {
    private String data;
    /**
     * Stays RESULT_OK unless setResultData is called, since the constructor never sets it.
     */
    private int resultCode=RESULT_OK;

    public StringData(String data) {
        this.data = data;
    }

    @Override
    public int getDatatype() {
        return TYPE_TEXT;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public Object getBody() {
        // The body is whatever string was last set, including null.
        return data;
    }

    /**
     * Changes only the code, not the body.
     */
    public void setResultData(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setData(String data) {
        this.data = data;
    }
}
