/*
 * Builds one lazily created HTTP client with a thread-safe connection pool and hands the same
 * instance to every caller. The first call fixes the connection timeout, buffer size, redirect
 * policy, pool limit, and the http and https schemes; later calls prune the pool and return the
 * shared client.
 */
package com.brivelor.cloud.storage.engine;

import android.net.SSLCertificateSocketFactory;

import com.brivelor.cloud.storage.utils.Log;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class _HttpClientFactory {
    private static final String TAG = "_HttpClientFactory";
    private static HttpClient sharedClient;

    /**
     * Synchronized on the class, so concurrent first calls through any factory do not each build a
     * separate client.
     */
    public static synchronized HttpClient createClient() {
        // Only this method assigns sharedClient, so the cast to ThreadSafeClientConnManager always
        // holds; on each reuse, expired connections and those idle for over 5 seconds are closed.
        if (sharedClient != null) {
            ThreadSafeClientConnManager cm = (ThreadSafeClientConnManager) sharedClient
                    .getConnectionManager();
            int size = cm.getConnectionsInPool();
            Log.v(TAG, "in conn pool: " + size);
            cm.closeExpiredConnections();
            cm.closeIdleConnections(5, TimeUnit.SECONDS);
            return sharedClient;
        }

        BasicHttpParams params = new BasicHttpParams();

        // Disable stale connection check
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Set the timeout in milliseconds until a connection is established.
        final int CONNECTION_TIMEOUT = 30000; // 30 sec
        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);

        // Set the default socket buffer size
        final int BUFFER_SIZE = 8192;// 8 K
        HttpConnectionParams.setSocketBufferSize(params, BUFFER_SIZE);

        // Don't handle redirects
        HttpClientParams.setRedirecting(params, false);

        // Max total connections
        final int MAX_CONNECTIONS = 10;
        // With ten connections in use, a further request waits until one is released by consuming
        // its entity.
        ConnManagerParams.setMaxTotalConnections(params, MAX_CONNECTIONS);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // The https socket factory uses the same 30 second limit as its handshake timeout and has
        // no SSL session cache.
        schemeRegistry.register(
                new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(CONNECTION_TIMEOUT, null), 443));
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        sharedClient = new DefaultHttpClient(cm, params);

        return sharedClient;
    }
}
