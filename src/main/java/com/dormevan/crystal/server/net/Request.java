/*
 * Describes one HTTP call as a URL, a method, ordered query parameters, ordered headers and an
 * optional String body. A Builder collects these through chained calls, and build() checks the
 * method and body combination before creating the Request. RetrofitUtils later reads the Request
 * to pick a matching interface method. The Request keeps the Builder's own maps rather than
 * copies.
 */
package com.dormevan.crystal.server.net;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class Request {
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_PUT = "PUT";
    public static final String METHOD_DELETE = "DELETE";
    public static final String METHOD_PATCH = "PATCH";
    /**
     * Not an HTTP verb: RetrofitUtils sends it as a streaming GET.
     */
    public static final String METHOD_DOWNLOAD = "DOWNLOAD";

    private final Object tag;
    private final long buildTimeMilliseconds;
    private final String url;
    private final String method;
    private final LinkedHashMap<String,String> urlParams;
    private final LinkedHashMap<String,String> headers;
    private final String body;

    /**
     * The header and parameter maps are shared with the builder, so calling header() or
     * urlParams() on the same Builder after build() also changes this Request.
     */
    public Request(Builder builder) {
        this.tag = builder.tag;
        this.buildTimeMilliseconds = System.currentTimeMillis();
        this.url = builder.url;
        this.method = builder.method;
        this.urlParams = builder.urlParams;
        this.headers = builder.headers;
        this.body = builder.body;
    }

    public Object tag() {
        return tag;
    }

    public String url() {
        return url;
    }

    public String method() {
        return this.method;
    }

    /**
     * Returns null when the key is absent; the map itself is never null for a Builder-made
     * Request, because the Builder never replaces it.
     */
    public String urlParams(String key) {
        return this.urlParams.get(key);
    }

    public LinkedHashMap<String, String> urlParams() {
        return urlParams;
    }

    public String body() {
        return this.body;
    }

    public String header(String key) {
        return this.headers.get(key);
    }

    public LinkedHashMap<String, String> headers() {
        return this.headers;
    }

    @Override
    public String toString() {
        // Leaves out urlParams, prints headers only when there are any and the body only when it
        // is non-null, e.g. {url:/a,method:GET,tag:null}.
        String ret = "{url:" + url + ",method:" + method + ",tag:" + tag;
        if (headers != null && headers.size() > 0) {
            ret += ",headers:" + headers;
        }
        if (body != null) {
            ret += ",body:" + body;
        }
        ret += "}";
        return ret;
    }

    public static class Builder {
        private Object tag = null;
        private String url = null;
        private LinkedHashMap<String,String> urlParams = new LinkedHashMap<>();
        /**
         * GET unless one of the method calls below changes it; the last such call wins.
         */
        private String method = "GET";
        private LinkedHashMap<String,String> headers = new LinkedHashMap<>();
        private String body = null;

        public Builder() {

        }

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * A repeated key overwrites the value but keeps its first position in the LinkedHashMap
         * order.
         */
        public Builder urlParams(String key,String value) {
            this.urlParams.put(key,value);
            return this;
        }

        /**
         * Replaces every earlier entry, including ones added one by one; null just empties the
         * map. The order then follows the given HashMap's iteration.
         */
        public Builder urlParams(HashMap<String,String> urlParams) {
            this.urlParams.clear();
            if (urlParams != null) {
                this.urlParams.putAll(urlParams);
            }
            return this;
        }

        public Builder header(String key,String value) {
            this.headers.put(key,value);
            return this;
        }

        public Builder headers(HashMap<String,String> headers) {
            this.headers.clear();
            if (headers != null) {
                this.headers.putAll(headers);
            }
            return this;
        }

        public Builder get() {
            this.method = "GET";
            return this;
        }

        public Builder post(String body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        public Builder put(String body) {
            this.method = "PUT";
            this.body = body;
            return this;
        }

        /**
         * Changes only the method and keeps any body set earlier, so post("x").delete() sends
         * DELETE with body x.
         */
        public Builder delete() {
            this.method = "DELETE";
            return this;
        }

        public Builder delete(String body) {
            this.method = "DELETE";
            this.body = body;
            return this;
        }

        public Builder download() {
            this.method = METHOD_DOWNLOAD;
            return this;
        }

        /**
         * Throws instead of returning false, so build() never reaches its null return. Example:
         * post("x").get() leaves GET with body x and fails here, while DELETE passes with or
         * without a body.
         */
        private boolean isValidCheck() {
            if (TextUtils.isEmpty(url)) {
                throw new IllegalArgumentException("url is Empty!");
            }
            if (body != null && ("GET".equals(method) || "DOWNLOAD".equals(method))) {
                throw new IllegalArgumentException("method " + method + " must not have a request body.");
            }
            if (body == null && ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method))) {
                throw new IllegalArgumentException("method " + method + " must have a request body.");
            }
            return true;
        }

        public Request build() {
            if (isValidCheck()) {
                return new Request(this);
            }
            return null;
        }
    }
}
