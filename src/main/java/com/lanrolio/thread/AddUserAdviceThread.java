/*
 * Sends the user's advice as a POST of paramMap to the advice endpoint through a Volley queue and
 * reports the outcome to the caller's Handler. run only builds and enqueues the request and
 * returns at once; Volley calls one listener later, on the main thread by default, and it sends
 * ADD_ADVICE_SUCCESS or ADD_ADVICE_FAIL with no payload.
 */
package com.lanrolio.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanrolio.util.Constant;
import com.lanrolio.util.StringPostRequest;

import java.util.Map;

public class AddUserAdviceThread implements Runnable {
    private Context context;
    private Handler handler;
    /**
     * A fresh Message is obtained for each send because a sent Message belongs to the handler's
     * queue.
     */
    private Message message;
    private Map<String, String> paramMap;
    private RequestQueue mRequestQueue;

    public AddUserAdviceThread(Context context, Handler handler, Map<String, String> paramMap, RequestQueue mRequestQueue) {
        this.context = context;
        this.handler = handler;
        this.paramMap = paramMap;
        this.mRequestQueue = mRequestQueue;
    }

    @Override
    public void run() {
        StringPostRequest stringreq = new StringPostRequest(
                Constant.ADD_USER_ADVICE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is only logged; any reply counts as success.
                        Log.e("AddUserAdviceThread", response);
                        message = Message.obtain();
                        message.what = Constant.ADD_ADVICE_SUCCESS;
                        handler.sendMessage(message);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley reports network failures and error status codes here.
                        Log.e("AddUserAdviceThread", "添加用户建议出错："+error);
                        message = Message.obtain();
                        message.what = Constant.ADD_ADVICE_FAIL;
                        handler.sendMessage(message);
                    }
                }, paramMap
        );
        // Enqueueing is all run does, so the executing thread is not blocked by the request.
        mRequestQueue.add(stringreq);
    }
}
