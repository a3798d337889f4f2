/*
 * Sends form-encoded POST requests in the background and hands the JSON reply to a callback. A
 * lazily created singleton builds one shared HttpClient through HttpUtil, and a static pool of two
 * threads runs every request, so at most two posts run at once and the rest wait in the queue.
 * post turns the parameter map into name-value pairs, sends them as UTF-8 and parses a 200 reply
 * into a ResponseResult; the listener gets onPrepare first and then onComplete or onError, all on
 * a pool thread.
 */
package com.selvatix.core.analytics.v1.utils;

import android.util.Log;

import com.google.gson.Gson;
import com.selvatix.tv.market.domain.ResponseResult;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpPostManager {

    /**
     * Static, yet assigned in the private constructor, so it is set only once getInstance has run;
     * post is an instance method, so any caller has already gone through that path.
     */
    private static HttpClient CLIENT = null;
    private static HttpPostManager INSTANCE = null;
    private static ExecutorService POOL = Executors.newFixedThreadPool(2);

    private HttpPostManager() {
        CLIENT = HttpUtil.createHttpClient(3, 4000);
    }

    /**
     * Synchronized so two threads calling it first at the same time cannot build two instances and
     * replace the shared client.
     */
    public static synchronized HttpPostManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HttpPostManager();
        }
        return INSTANCE;
    }

    /**
     * A null map returns null, and entries with a null value are dropped; for example {a=1,
     * b=null} gives the single pair a=1, in the map's own iteration order.
     */
    public static List<BasicNameValuePair> getParamsList(Map<String, String> params) {
        if (params == null)
            return null;
        List<BasicNameValuePair> lparams = new LinkedList<BasicNameValuePair>();
        for (Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator(); iterator
                .hasNext(); ) {
            Map.Entry<String, String> entry = iterator.next();
            if (entry.getValue() == null)
                continue;
            lparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return lparams;
    }

    public void post(final String url, final Map<String, String> params,
                     final PostListener listener) {
        try {
            // If the pool rejects the task, that exception is printed and swallowed here, and the
            // listener gets no callback at all.
            POOL.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onPrepare();
                        Log.d("HttpPostManager", "url = " + url);
                        HttpPost post = new HttpPost(url);
                        // Any exception raised while building the entity, sending the request or
                        // reading the reply goes to the catch below.
                        post.setEntity(new UrlEncodedFormEntity(getParamsList(params), "UTF-8"));
                        HttpResponse response = CLIENT.execute(post);

                        // Any status other than 200 becomes onError(-1, null, null). Its body is
                        // discarded, which hands the connection back to the pool.
                        if (response.getStatusLine().getStatusCode() != 200) {
                            EntityUtils.consumeQuietly(response.getEntity());
                            listener.onError(-1, null, null);
                        } else {
                            String content = EntityUtils.toString(response.getEntity(), "UTF-8");
                            Log.d("HttpPostManager", "content = " + content);
                            Gson gson = new Gson();
                            ResponseResult<?> result =
                                    gson.fromJson(content, ResponseResult.class);
                            // Gson returns null for an empty body, and that case is reported the
                            // same way as a non-200 status.
                            if (result == null) {
                                listener.onError(-1, null, null);
                            } else {
                                listener.onComplete(result);
                            }
                        }
                    } catch (Throwable e) {
                        // Catches Throwable, so an exception thrown by onPrepare or onComplete
                        // also ends up here as onError(-1, e, null).
                        e.printStackTrace();
                        listener.onError(-1, e, null);
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its methods run on a pool thread, not the caller's; in this class onError always gets code
     * -1 and a null obj, with e set only when an exception was caught.
     */
    public interface PostListener {

        public void onPrepare();

        public void onComplete(ResponseResult response);

        public void onError(int code, Throwable e, Object obj);
    }
}
