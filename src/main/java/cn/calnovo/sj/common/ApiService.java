/*
 * Declares the Retrofit endpoints ApiManager calls, each returning the JSON reply as a Map. Every
 * endpoint except the upload takes its parameters through @QueryMap, so even the POSTs carry them
 * in the URL query.
 */
package cn.calnovo.sj.common;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.QueryMap;

public interface ApiService {
    @GET("/get")
    Observable<Map<String, Object>> get(@Header("Cookie") String headers, @QueryMap Map<String, String> params);

    @GET("/batch")
    Observable<Map<String, Object>> batch(@Header("Cookie") String headers, @QueryMap Map<String, String> params);

    /**
     * Open endpoints fix the Cookie to agent=And with no token; the others take the full cookie
     * string from ApiManager.getToken.
     */
    @Headers("Cookie: agent=And")
    @GET("/open/get")
    Observable<Map<String, Object>> oget(@QueryMap Map<String, String> params);

    @POST("/post")
    Observable<Map<String, Object>> post(@Header("Cookie") String headers, @QueryMap Map<String, String> params);

    @Headers("Cookie: agent=And")
    @POST("/open/post")
    Observable<Map<String, Object>> opost(@QueryMap Map<String, String> params);

    /**
     * The part name embeds the fixed filename image.png for any file.
     */
    @Multipart
    @POST("/upload?folder=feedback")
    Observable<Map<String, Object>> feedbackUpload(@Header("Cookie") String headers, @Part("file\"; filename=\"image.png\"") RequestBody filePart);
}
