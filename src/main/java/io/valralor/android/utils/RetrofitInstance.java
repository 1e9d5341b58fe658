/*
 * Builds one shared Retrofit client whose OkHttp layer stamps each request with an instance id, a
 * version code, an optional language and an optional auth token, and declares the endpoints used
 * through it.
 */
package io.valralor.android.utils;

import android.text.TextUtils;

import io.valralor.android.App;
import io.valralor.android.request.ApiResponse;
import io.valralor.android.request.model.BaseResponse;
import io.valralor.android.request.model.RelatedArticlesResponse;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class RetrofitInstance {

    /**
     * Created on the first getRetrofitInstance call and reused afterwards.
     */
    private static Retrofit retrofit = null;

    public static Retrofit getRetrofitInstance() {

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .client(getClient())
                    .baseUrl("https://api.newsapp.example/api/v1/android/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private static OkHttpClient getClient() {
        return new OkHttpClient()
                .newBuilder()
                .addInterceptor(chain -> {
                    Request.Builder requestBuilder = chain.request().newBuilder();
                    requestBuilder.addHeader("X-ANDROID-UUID", App.INSTANCE.getInstanceUUID());
                    requestBuilder.addHeader("X-ANDROID-VERSION-CODE", String.valueOf(102));
                    if (App.INSTANCE.settings != null && App.INSTANCE.settings.getSelectedLanguage() != null)
                        requestBuilder.addHeader("X-Language", App.INSTANCE.settings.getSelectedLanguage().code);

                    String token = UserAuth.getToken(App.INSTANCE);
                    if (!TextUtils.isEmpty(token))
                        requestBuilder.addHeader("X-Authorized", token);

                    return chain.proceed(requestBuilder.build());
                })
                .connectTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES)
                .build();
    }


    /**
     * Paths resolve against the base URL; for example getRelatedArticlesRetrofit(42) requests
     * getRelatedArticles/42 under it. The two POST calls send their RequestBody as given.
     */
    public interface RetrofitService
    {
        @POST("uploadUserProfileImage")
        Call<ApiResponse<BaseResponse>> uploadUserProfileImage(@Body RequestBody body);

        @GET("getRelatedArticles/{articleId}")
        Call<RelatedArticlesResponse> getRelatedArticlesRetrofit(@Path("articleId") int articleId);

        @POST("uploadContent")
        Call<ApiResponse<BaseResponse>> uploadContent(@Body RequestBody body);
    }
}
