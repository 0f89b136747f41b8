/*
 * Fetches the latest release info with a Volley POST and fills the caller's UpgradeInfo from a
 * reply of ampersand-separated fields. When at least four fields arrive, the object is updated in
 * place and message code 0 goes to the Handler, which then reads the same UpgradeInfo instance it
 * passed in. Nothing else is sent back, so the handler learns only of success.
 */
package com.lanrolio.thread;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lanrolio.entity.UpgradeInfo;
import com.lanrolio.util.Constant;
import com.lanrolio.util.StringPostRequest;

import java.util.Map;

public class LoadUpdateInfoThread implements Runnable {
    private Context context;
    private Handler handler;
    private Message message;
    private UpgradeInfo updateInfo;
    private Map<String, String> paramMap;
    private RequestQueue mRequestQueue;

    public LoadUpdateInfoThread(Context context, Handler handler, UpgradeInfo updateInfo, Map<String, String> paramMap, RequestQueue mRequestQueue) {
        this.context = context;
        this.handler = handler;
        this.paramMap = paramMap;
        this.mRequestQueue = mRequestQueue;
        this.updateInfo =  updateInfo;
    }

    @Override
    public void run() {
        StringPostRequest stringreq = new StringPostRequest(
                Constant.LOAD_UPDATE_INFO,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("LoadUpdateInfoThread", response);
                        message = Message.obtain();
                        // Code 0 is the only signal; short replies and errors send nothing.
                        message.what = 0;
                        //  version&appName&url&description
                        String[] v = (response == null) ? new String[0] : response.split("&", -1);
                        // Only the first four parts are used; text after a fourth ampersand is
                        // dropped.
                        if (v.length >= 4) {
                            updateInfo.setVersion(v[0]);
                            updateInfo.setAppName(v[1]);
                            updateInfo.setUrl(v[2]);
                            updateInfo.setDescription(v[3]);
                            handler.sendMessage(message);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are only logged; the handler receives no message.
                        Log.e("LoadUpdateInfoThread", "获取upgrade信息出错："+error);
                    }
                }, paramMap
        );
        mRequestQueue.add(stringreq);
    }
}
