/*
 * Supplies Retrofit with a request body converter for String bodies only, sending each string as
 * it is under a JSON media type.
 */
package com.dormevan.crystal.server.net;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Turns the @Body String parameters of BaseHttpInterface into JSON request bodies.
 */
public class StringConverterFactory extends Converter.Factory {

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");

    public static StringConverterFactory create() {
        return new StringConverterFactory();
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Returning null for any other type lets Retrofit ask the next registered factory.
        if (type != String.class) {
            return null;
        }
        // The string is sent without JSON encoding, so the caller must pass finished JSON; OkHttp
        // encodes it with the media type's UTF-8 charset.
        return (Converter<String, RequestBody>) value -> RequestBody.create(MEDIA_TYPE, value);
    }
}
