/*
 * Builds an Apache HttpClient for HTTPS calls, with fixed connect and read timeouts, a direct
 * route with no proxy, and the default SSL socket factory registered for https on port 443.
 */
package com.cyvonia.blld.android.customer.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Https访问工具类
 */
public class HttpsUtil {

        /**
         * In milliseconds (20 seconds); used for both the connection timeout and the socket read
         * timeout.
         */
        static final int TIMEOUT = 20000;// 超时限制

        /**
         * 获取校验Https主机名的HttpClient
         */
        public HttpClient getSSLHttpClient() throws Exception {
            HttpParams params = new BasicHttpParams();

            if (params.getParameter(ConnRouteParams.DEFAULT_PROXY) != null) {
                params.removeParameter(ConnRouteParams.DEFAULT_PROXY);
            }
            // NO_HOST is the HttpClient marker for "no proxy", so requests go straight to the
            // target host.
            params.setParameter(ConnRouteParams.DEFAULT_PROXY, ConnRouteParams.NO_HOST);
            HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, TIMEOUT);
            HttpClient httpClient = new DefaultHttpClient(params);
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            // Browser-compatible verification accepts a wildcard certificate name for any depth of
            // subdomain.
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            Scheme scheme = new Scheme("https", socketFactory, 443);
            // Registering on the client's own scheme registry replaces its existing "https"
            // scheme.
            httpClient.getConnectionManager().getSchemeRegistry().register(scheme);
            return httpClient;
    }



}
