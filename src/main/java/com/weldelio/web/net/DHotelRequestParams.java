package com.weldelio.web.net;

import com.loopj.android.http.RequestParams;

/**
 * 请求参数
 */
public class DHotelRequestParams extends RequestParams {
}
