/*
 * Keeps a caller-owned list in step with a paged GET API. refreshPageRequest fetches page 1 and
 * replaces the list; nextPageRequest fetches the page held in pageNumAto and merges the rows into
 * that page's slot. A lock flag blocks new requests until the caller's listener reports back
 * through resultHandler, with the server total, page number and rows, or through requestComplete
 * when there is nothing to merge. isNextPage tells the listener which kind of request a response
 * belongs to, because both requests use the same listener.
 */
package com.selvatix.mobile.market.fragments;

import android.content.Context;
import android.widget.Toast;

import com.selvatix.mobile.market.R;
import com.selvatix.mobile.market.dir.DirManager;
import com.selvatix.mobile.market.http.DaoAPI;
import com.selvatix.mobile.market.http.DaoListener;
import com.selvatix.mobile.market.http.DaoRequest;
import com.selvatix.mobile.market.http.ResponseResult;
import com.selvatix.mobile.market.http.impl.URLConnectionDaoAPI;
import com.selvatix.mobile.market.http.utils.HttpUtils;
import com.selvatix.mobile.market.utils.LogUtil;
import com.selvatix.mobile.market.widget.StateView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PagingProcess<T> {

    private Context mContext;
    /**
     * api地址
     */
    private String apiUrl;
    /**
     * The same listener receives both refresh and next-page responses, and it must call
     * resultHandler or requestComplete to release the lock.
     */
    private DaoListener<ResponseResult<T>> listener;
    /**
     * 加载后的原始数据
     */
    private ArrayList<T> datas;
    /**
     * 下一页的页数
     */
    private AtomicInteger pageNumAto = new AtomicInteger(1 + 1);

    /**
     * 请求锁，防止多重
     */
    private boolean isRequestLock = false;
    /**
     * 是否是翻页请求
     */
    private boolean isNextPage = false;
    /**
     * 总数
     */
    private int total;
    /**
     * 每页包含的行数
     */
    private int pageSize = 20;
    /**
     * 加载效果
     */
    private StateView stateView;

    /**
     * datas is held by reference and changed in place, so the caller sees every merge without
     * copying.
     */
    public PagingProcess(Context mContext, ArrayList<T> datas, String apiUrl, DaoListener<ResponseResult<T>> listener,StateView stateView) {
        this.mContext = mContext;
        this.datas = datas;
        this.apiUrl = apiUrl;
        this.listener = listener;
        this.stateView = stateView;
    }

    public void refreshPageRequest(HashMap<String, Object> params) {
        // The flag is read outside the class-level monitor, which only guards the writes; that
        // monitor is shared by every PagingProcess instance.
        if (!isRequestLock) {
            synchronized (PagingProcess.class) {
                isRequestLock = true;
                isNextPage = false;
            }
            if (stateView != null) {
                stateView.showLoadingView();
            }
            // A refresh always asks for page 1; once it completes, the next page to request is
            // reset to 2.
            params.put("pagenum", 1 + "");
            params.put("pagesize", "" + pageSize);
            String url = HttpUtils.createGetUrl(mContext, apiUrl, params);
            LogUtil.http(url);
            DaoAPI api = new URLConnectionDaoAPI();
            DaoRequest request = new DaoRequest();
            api.setCachePath(DirManager.getInstance().getPath("/cache/servers"));
            request.setCache(true);
            request.setCacheAndRefresh(true);
            request.setUrl(url);
            api.get(request, listener);
        }
    }

    public boolean isNextPage() {
        return isNextPage;
    }

    public void nextPageRequest(HashMap<String, Object> params) {
        // total starts at 0 and is only set by resultHandler, so before the first result this
        // check is always true and only the no-more toast appears.
        if (datas.size() >= total) {
            Toast.makeText(mContext, mContext.getResources().getString(R.string.no_more_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isRequestLock) {
            if (stateView != null) {
                stateView.showLoadingView();
            }
            synchronized (PagingProcess.class) {
                isRequestLock = true;
                isNextPage = true;
            }
            // The page number is not advanced here; it advances only when a matching response is
            // merged.
            params.put("pagenum", "" + pageNumAto.intValue());
            params.put("pagesize", "" + pageSize);
            String url = HttpUtils.createGetUrl(mContext, apiUrl, params);
            LogUtil.http(url);
            DaoAPI api = new URLConnectionDaoAPI();
            DaoRequest request = new DaoRequest();
            api.setCachePath(DirManager.getInstance().getPath("/cache/servers"));
            request.setCache(true);
            request.setCacheAndRefresh(true);
            request.setUrl(url);
            api.get(request, listener);
        }
    }

    /**
     * 记录总数并处理请求结果
     *
     * @param total
     * @param httpPagenum
     * @param resultList
     */
    public void resultHandler(int total, int httpPagenum, ArrayList<T> resultList) {
        // total is stored first because the merge clamps the page's end position against it.
        this.total = total;
        requestComplete(httpPagenum, resultList);

    }

    /**
     * 仅仅只解锁
     */
    public void requestComplete() {
        // Used for errors or empty responses; it releases the lock without touching datas or the
        // page counter.
        synchronized (PagingProcess.class) {
            isRequestLock = false;
        }
    }

    /**
     * 结果处理
     */
    private void requestComplete(int httpPagenum, ArrayList<T> resultList) {
        synchronized (PagingProcess.class) {
            isRequestLock = false;
            if (isNextPage) {
                //翻页修正当前页数
                if (httpPagenum == pageNumAto.intValue()) {
                    pageNumAto.incrementAndGet();
                }
                if (resultList != null) {
                    //本页数据的结束位置
                    int index = httpPagenum * pageSize;
                    if (index > total) {
                        index = total;
                    }
                    if (index > datas.size()) {
                        // A full page whose end is past the current size is appended directly, for
                        // example page 2 with 20 rows arriving while datas holds 20.
                        if (index % pageSize != 0) {
                            //非整页，保留之前的页并重构
                            List<T> subListPre = new ArrayList<T>();
                            subListPre.addAll(datas.subList(0, (httpPagenum - 1) * pageSize));
                            datas.clear();
                            datas.addAll(subListPre);
                            datas.addAll(resultList);
                        } else {
                            //正好是一页，直接追加
                            datas.addAll(resultList);
                        }
                    } else if (index == datas.size()) {
                        //该页已加载过，替换该页数据
                        List<T> subListPre = new ArrayList<T>();
                        // The page ends exactly at the list's end, so it was loaded before:
                        // everything before its slot is kept and the page is replaced.
                        subListPre.addAll(datas.subList(0, (httpPagenum - 1) * pageSize));
                        datas.clear();
                        datas.addAll(subListPre);
                        datas.addAll(resultList);
                    }else if(index < datas.size()){
                        //数据插入
                        if (index % pageSize != 0) {
                            //非整页，保留之前的页并重构
                            List<T> subListPre = new ArrayList<T>();
                            // A short last page that lies inside the list cuts off every row after
                            // the rows kept before its slot.
                            subListPre.addAll(datas.subList(0, (httpPagenum - 1) * pageSize));
                            datas.clear();
                            datas.addAll(subListPre);
                            datas.addAll(resultList);
                        } else {
                            //正好是一页，插入结果并保留后续数据
                            List<T> subListPre = new ArrayList<T>();
                            // Page 1 has no rows before it, so the prefix stays empty.
                            if(httpPagenum - 1 > 0){
                                subListPre.addAll(datas.subList(0, (httpPagenum - 1) * pageSize));
                            }
                            List<T> subListEnd = new ArrayList<T>();
                            // Rows after this page's slot are saved so that the replaced page is
                            // inserted between the prefix and the tail.
                            subListEnd.addAll(datas.subList(index, datas.size()));
                            datas.clear();
                            datas.addAll(subListPre);
                            datas.addAll(resultList);
                            datas.addAll(subListEnd);
                        }
                    }
                }
            } else {
                //刷新动作
                pageNumAto.set(2);
                // The refresh branch replaces the whole list with page 1, and a null result leaves
                // the list empty.
                datas.clear();
                if (resultList != null) {
                    datas.addAll(resultList);
                }
            }
        }
    }
}
