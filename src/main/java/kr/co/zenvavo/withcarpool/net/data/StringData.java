package kr.co.zenvavo.withcarpool.net.data;

import kr.co.zenvavo.withcarpool.net.BaseData;

public class StringData implements BaseData {
    private String data;
    /**
     * Stays 0 unless setResultData is called, since the constructor never sets it.
     */
    private int resultCode=0;

    public StringData(String data) {
        this.data = data;
    }

    @Override
    public int getDatatype() {
        // type id for string payloads
        return 1;
    }

    @Override
    public int getResultCode() {
        return resultCode;
    }

    @Override
    public Object getBody() {
        // The body is the stored string itself, or null when built or set with null.
        return data;
    }

    public void setResultData(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setData(String data) {
        this.data = data;
    }
}
