package com.selvatix.core.analytics.v1.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class HttpUtil {

    /**
     * A client for the statistics upload: retries a failed request up to retryCount times, and
     * waits at most timeout ms to connect and for each read. It follows the JVM's network
     * settings (proxy included). Plain http only, as the statistics server is reached over http.
     */
    public static HttpClient createHttpClient(int retryCount, int timeout) {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(timeout)
                .setConnectionRequestTimeout(timeout)
                .setSocketTimeout(timeout)
                .build();
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
                        .build());
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setConnectionManager(connections)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, false))
                .setDefaultRequestConfig(config)
                .build();
    }
}
