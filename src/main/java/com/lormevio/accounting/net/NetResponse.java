/*
 * Envelope that Gson fills from every JzNetApi reply; check isSuccess before reading data.
 * getMessage, getResult and isResultOk are aliases of getDesc, getData and isSuccess, so both
 * naming styles read the same fields.
 */
package com.lormevio.accounting.net;

/**
 * Reply of the JzNetApi calls: "code" (1 = success), "desc" and the payload under "data",
 * which Gson reads as the type T that the JzNetApi method declares.
 */
public class NetResponse<T> {

    public static final int CODE_SUCCESS = 1;

    private int code;
    private String desc;
    private T data;

    public NetResponse() {
    }

    public NetResponse(int code, String desc, T data) {
        this.code = code;
        this.desc = desc;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMessage() {
        return desc;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getResult() {
        return data;
    }

    /**
     * Only code 1 counts as success; a reply without a code field leaves the int at 0 and
     * therefore reads as a failure.
     */
    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public boolean isResultOk() {
        return isSuccess();
    }

    @Override
    public String toString() {
        return "NetResponse{code=" + code + ", desc='" + desc + "', data=" + data + '}';
    }
}
