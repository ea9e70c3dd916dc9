package com.lormevio.accounting.data;

import org.json.JSONObject;

/**
 * Wraps a JSON reply that has a "code", a "desc" and a payload. RESULT_CODE_OK and
 * RESULT_CODE_10000 share the value 10000, so either constant matches a successful code.
 * Replies of the app's server carry code 1 on success (CODE_SUCCESS); Gson fills data from the
 * "data" key as the type T that the ApiService method declares.
 */
public class ApiResponse<T> {

    public static final int CODE_SUCCESS = 1;

    public static final int RESULT_CODE_OK = 10000;
    public static final int RESULT_CODE_10000 = 10000;
    public static final int RESULT_CODE_10001 = 10001;
    public static final int RESULT_CODE_10002 = 10002;
    public static final int RESULT_CODE_10003 = 10003;
    public static final int RESULT_CODE_10004 = 10004;

    public static final int RESULT_CODE_9001 = 9001;
    public static final int RESULT_CODE_9002 = 9002;
    public static final int RESULT_CODE_9003 = 9003;
    public static final int RESULT_CODE_9004 = 9004;
    public static final int RESULT_CODE_9005 = 9005;
    public static final int RESULT_CODE_9006 = 9006;
    public static final int RESULT_CODE_9007 = 9007;
    public static final int RESULT_CODE_9009 = 9009;

    private int code;
    private String desc;
    private String message;
    private T data;

    public ApiResponse() {
    }

    /**
     * optInt and optString never throw on a missing key. A missing "code" yields 0 and a missing
     * "desc" yields "". The whole object, not a nested field, is stored as data, so getData
     * returns the full reply including code and desc. This form is used raw (ApiResponse without
     * a type argument), where T stands for JSONObject.
     */
    @SuppressWarnings("unchecked")
    public ApiResponse(JSONObject object) {
        setCode(object.optInt("code"));
        setDesc(object.optString("desc"));
        setMessage(object.optString("message", null));
        setData((T) object);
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

    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public boolean isResultOk() {
        return isSuccess();
    }

    /**
     * The message to show for this reply: the server's "message" when it sent one, else "desc".
     */
    public String getMessage() {
        return message != null && message.length() > 0 ? message : desc;
    }

    public void setMessage(String message) {
        this.message = message;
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

    @Override
    public String toString() {
        return "ApiResponse{code=" + code + ", desc='" + desc + "', data=" + data + '}';
    }
}
