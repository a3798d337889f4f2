/*
 * Data-access contract: GET or POST a DaoRequest, sending results to a typed DaoListener.
 */
package com.selvatix.mobile.market.http;

public interface DaoAPI {

    void setCachePath(String path);

    <T> void get(final DaoRequest request, final DaoListener<T> listener);

    <T> void post(final DaoRequest request, final DaoListener<T> listener);
}
