/*
 * Volley string request sent as a POST whose form fields come from the given map, which Volley
 * encodes into the body; the map is held by reference.
 */
package com.lanrolio.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.Map;

/**
 * 以表单参数提交的POST请求
 */
public class StringPostRequest extends StringRequest {
    private Map<String, String> paramMap;

    public StringPostRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener, Map<String, String> paramMap) {
        super(Method.POST, url, listener, errorListener);
        this.paramMap = paramMap;
    }

    @Override
    protected Map<String, String> getParams() {
        return paramMap;
    }
}
