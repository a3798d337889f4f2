package com.selvatix.mobile.market.http;

public interface DaoListener<T> {
	public void onPrepare();//请求准备开始
	public void onPrepareRefresh();//请求准备刷新
	public void onError(int error);//错误
	public void onEmpty();//空白
	public void onNoneUpdate();//无更新
	public void onLoaded(T t);//加载完成
}
