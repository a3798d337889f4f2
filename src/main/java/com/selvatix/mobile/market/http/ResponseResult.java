package com.selvatix.mobile.market.http;

import java.util.List;

/**
 * The market API's JSON envelope: {"code":1,"total":N,"pagenum":P,"pagesize":S,"rows":[...]}.
 * code 1 means success; total and pagenum drive PagingProcess.
 */
public class ResponseResult<T> {
	private int code;
	private int total;
	private int pagenum;
	private List<T> rows;

	public int getCode() {
		return code;
	}

	public int getTotal() {
		return total;
	}

	public int getPagenum() {
		return pagenum;
	}

	public List<T> getRows() {
		return rows;
	}
}
