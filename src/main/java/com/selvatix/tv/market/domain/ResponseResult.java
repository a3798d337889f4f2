package com.selvatix.tv.market.domain;

/**
 * The same JSON envelope as com.selvatix.mobile.market.http.ResponseResult, under the name the
 * analytics uploader uses (it reads only getCode).
 */
public class ResponseResult<T> extends com.selvatix.mobile.market.http.ResponseResult<T> {
}
