/*
 * A Retrofit service interface whose methods each take the full target URL through @Url, so one
 * proxy can reach any host. Each method returns an RxJava Observable of the raw Response, so
 * callers read the status, headers and body themselves. The overloads differ only in whether
 * headers, query parameters and a String body are attached. RetrofitUtils builds proxies of this
 * interface with a String converter and the RxJava2 call adapter. It calls the get, post, put and
 * delete overloads that take headers and params, plus the download overload that takes params.
 */
package com.dormevan.crystal.server.net;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface BaseHttpInterface {
    @GET
    Observable<Response<ResponseBody>> get(@Url String url);
    @GET
    Observable<Response<ResponseBody>> get(@Url String url, @HeaderMap Map<String, String> headers,@QueryMap Map<String, String> params);
    @GET
    Observable<Response<ResponseBody>> get(@Url String url, @QueryMap Map<String, String> params);
    @POST
    Observable<Response<ResponseBody>> post(@Url String url);
    @POST
    Observable<Response<ResponseBody>> post(@Url String url, @Body String body);
    @POST
    Observable<Response<ResponseBody>> post(@Url String url,@HeaderMap Map<String, String> headers);
    @POST
    Observable<Response<ResponseBody>> post(@Url String url, @HeaderMap Map<String, String> headers,@Body String body);
    @POST
    Observable<Response<ResponseBody>> post(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params,@Body String body);
    @PUT
    Observable<Response<ResponseBody>> put(@Url String url);
    @PUT
    Observable<Response<ResponseBody>> put(@Url String url, @Body String body);
    @PUT
    Observable<Response<ResponseBody>> put(@Url String url, @HeaderMap Map<String, String> headers,@Body String body);
    @PUT
    Observable<Response<ResponseBody>> put(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params,@Body String body);
    @HTTP(method = "DELETE", hasBody = true)
    Observable<Response<ResponseBody>> delete(@Url String url, @Body String body);
    @HTTP(method = "DELETE", hasBody = true)
    Observable<Response<ResponseBody>> delete(@Url String url, @HeaderMap Map<String, String> headers, @Body String body);
    @HTTP(method = "DELETE", hasBody = true)
    Observable<Response<ResponseBody>> delete(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params,@Body String body);
    @Streaming
    @GET
    Observable<Response<ResponseBody>> download(@Url String url, @HeaderMap Map<String, String> headers);
    @Streaming
    @GET
    Observable<Response<ResponseBody>> download(@Url String url, @HeaderMap Map<String, String> headers,@QueryMap Map<String, String> params);
}
