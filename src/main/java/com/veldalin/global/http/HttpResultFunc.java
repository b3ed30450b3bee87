package com.veldalin.global.http;

import com.veldalin.global.model.HttpResult;

import rx.functions.Func1;

/**
 * Unwraps the API envelope: returns data when the code is HttpResult.SUCCESS, otherwise throws
 * ApiException(code), which reaches the subscriber's onError.
 */
public class HttpResultFunc<T> implements Func1<HttpResult<T>, T> {

    @Override
    public T call(HttpResult<T> httpResult) {
        if (httpResult.getCode() != HttpResult.SUCCESS) {
            throw new ApiException(httpResult.getCode());
        }
        return httpResult.getData();
    }
}
