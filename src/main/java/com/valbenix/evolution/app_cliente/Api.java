/*
 * Retrofit interface that posts a single form field named data to a caller-supplied URL and
 * returns the raw response body.
 */
package com.valbenix.evolution.app_cliente;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface Api {
    @FormUrlEncoded
    @POST
    Call<ResponseBody> getData(@Url String url, @Field("data") String data);
}
