/*
 * Receives an asynchronous request's result value, or its failure exception.
 */
package com.up.ads.abconfig.callback;

/**
 * 异步请求结果回调。
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailed(Exception e);
}
