/*
 * Sends Request objects through Retrofit and OkHttp. It keeps one lazily built client and API
 * proxy for the HTTP type and another for the HTTPS type. All of that state is static, so every
 * instance, including the one getInstance returns, shares the same clients, timeouts and base URL.
 * request() picks the proxy by type and the interface overload by the Request's method, while
 * executeOkHttp3Request runs a raw OkHttp request synchronously. setTimeOut rebuilds both clients
 * and proxies.
 */
package com.dormevan.crystal.server.net;

import com.dormevan.crystal.server.utils.DpsLog;

import io.reactivex.Observable;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitUtils {

    static BaseHttpInterface mBaseHttpApi;
    static BaseHttpInterface mBaseHttpsApi;

    static OkHttpClient httpClient;
    static OkHttpClient httpsClient;

    static String baseUrl = "http://localhost:8080/";

    /**
     * All three timeouts are in milliseconds and are read only when a client is built.
     */
    static long connectTimeout = 10000L;
    static long readTimeout = 20000L;
    static long writeTimeout = 20000L;

    /**
     * Any type value other than REQUEST_TYPE_HTTPS takes the HTTP path in the methods below.
     */
    static final int REQUEST_TYPE_HTTP = 0;
    static final int REQUEST_TYPE_HTTPS = 1;

    static DpsLog log = DpsLog.getLogger(RetrofitUtils.class);

    static RetrofitUtils instance = null;

    public static RetrofitUtils getInstance() {
        synchronized (RetrofitUtils.class) {
            if (instance == null) {
                instance = new RetrofitUtils();
            }
            return instance;
        }
    }

    /**
     * Zero or negative arguments keep the current value, e.g. setTimeOut(5000, 0, -1) changes only
     * the connect timeout, to 5000 ms. Both clients and proxies are then rebuilt; Observables
     * created earlier still use the old clients.
     */
    public void setTimeOut(long connect, long read, long write) {
        if (connect > 0) {
            this.connectTimeout = connect;
        }
        if (read > 0) {
            this.readTimeout = read;
        }
        if (write > 0) {
            this.writeTimeout = write;
        }
        getHTTPApi(true);
        getHTTPSApi(true);
    }


    public Observable<Response<ResponseBody>> httpRequest(Request request) {
        return request(request, REQUEST_TYPE_HTTP);
    }

    public Observable<Response<ResponseBody>> httpsRequest(Request request) {
        return request(request, REQUEST_TYPE_HTTPS);
    }

    /**
     * Returns null for a null request or for a method with no case below, such as PATCH, so
     * callers must check before subscribing. Headers and params are passed as given, and GET and
     * DOWNLOAD send no body.
     */
    public Observable<Response<ResponseBody>> request(Request request, int requestType) {
        if (request != null) {
            String method = request.method();
            String url = request.url();
            String body = request.body();
            LinkedHashMap<String, String> headers = request.headers();
            LinkedHashMap<String, String> params = request.urlParams();

            BaseHttpInterface api = null;

            if (requestType == REQUEST_TYPE_HTTPS) {
                api = getHTTPSApi(false);
            } else {
                api = getHTTPApi(false);
            }
            switch (method) {
                case Request.METHOD_GET: {
                    return api.get(url, headers, params);
                }
                case Request.METHOD_POST: {
                    return api.post(url, headers, params, body);
                }
                case Request.METHOD_DELETE: {
                    return api.delete(url, headers, params, body);
                }
                case Request.METHOD_PUT: {
                    return api.put(url, headers, params, body);
                }
                case Request.METHOD_DOWNLOAD: {
                    return api.download(url, headers, params);
                }
                default: {
                    log.e("暂不支持method:" + method);
                    break;
                }
            }

        }
        return null;
    }

    /**
     * Returns a fresh builder that holds only the scheme prefix for the given type.
     */
    public StringBuilder getURlStringBuilder(int requestType) {
        if (requestType == REQUEST_TYPE_HTTPS) {
            return new StringBuilder("https://");
        } else {
            return new StringBuilder("http://");
        }
    }

    /**
     * createNew also forces a fresh OkHttp client. Both proxies share the same base URL, String
     * converter and RxJava2 adapter setup.
     */
    private BaseHttpInterface getHTTPApi(boolean createNew) {
        if (mBaseHttpApi == null || createNew == true) {
            OkHttpClient httpClient = getHTTPClient(createNew);
            Retrofit retrofit = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(StringConverterFactory.create())
                    .client(httpClient)
                    .baseUrl(baseUrl)
                    .build();
            mBaseHttpApi = retrofit.create(BaseHttpInterface.class);
        }
        return mBaseHttpApi;
    }

    private BaseHttpInterface getHTTPSApi(boolean createNew) {
        if (mBaseHttpsApi == null || createNew == true) {
            OkHttpClient httpsClient = getHTTPSClient(createNew);
            Retrofit retrofit = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(StringConverterFactory.create())
                    .client(httpsClient)
                    .baseUrl(baseUrl)
                    .build();
            mBaseHttpsApi = retrofit.create(BaseHttpInterface.class);
        }
        return mBaseHttpsApi;
    }

    /**
     * Locks on the class, the same monitor getInstance uses, so building and reading the client do
     * not interleave.
     */
    public OkHttpClient getHTTPClient(boolean createNew) {
        synchronized (RetrofitUtils.class) {
            if (httpClient == null || createNew == true) {
                httpClient = new OkHttpClient.Builder()
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                        .build();
            }
            return httpClient;
        }
    }

    /**
     * Built the same way as the HTTP client; if building throws, the error is logged and the
     * previous client, possibly null, is returned.
     */
    public OkHttpClient getHTTPSClient(boolean createNew) {
        synchronized (RetrofitUtils.class) {
            if (httpsClient == null || createNew == true) {
                try {
                    // Uses the platform's default certificate and hostname verification
                    httpsClient = new OkHttpClient.Builder()
                            .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                            .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                            .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                            .build();
                } catch (Exception e) {
                    log.e(e);
                }
            }
            return httpsClient;
        }
    }

    /**
     * Blocks the calling thread until the call ends, so it must not run on the Android main
     * thread. Returns null for a null request or when the call throws IOException; otherwise the
     * caller owns the Response and must close it.
     */
    public okhttp3.Response executeOkHttp3Request(okhttp3.Request request, int requestType) {
        if (request == null) {
            return null;
        }

        OkHttpClient client = null;

        if (requestType == REQUEST_TYPE_HTTPS) {
            client = getHTTPSClient(false);
        } else {
            client = getHTTPClient(false);
        }

        okhttp3.Response response = null;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            log.e(e);
        }

        return response;
    }
}
