package com.veldalin.global.model;

/**
 * Envelope of every API response: {"code": 200, "message": "...", "data": {...}}. Code 200 is
 * success; any other code is an error that HttpResultFunc turns into an ApiException.
 */
public class HttpResult<T> {
    public static final int SUCCESS = 200;

    private int code;
    private String message;
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
