/*
 * Declares Retrofit service interfaces, one per server endpoint, each returning an RxJava
 * Observable that emits the parsed response. Most wrap their payload in Result. Login,
 * registration, verification, import and recovery send form-encoded fields, while backup, backup
 * removal and share-code requests send a prebuilt JSON RequestBody. Endpoints that return
 * ResponseBody leave parsing of the raw body to the caller.
 */
package com.quamevan.timetable.net;

import com.quamevan.timetable.database.Form;
import com.quamevan.timetable.net.bean.Result;
import com.quamevan.timetable.net.bean.School;
import com.quamevan.timetable.net.bean.User;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class ServiceAPI {

    /**
     * Relative endpoint paths such as login.php resolve beneath a Retrofit base URL only when it
     * ends with a slash, as this one does.
     */
    public static final String root = "https://203.0.113.10/timetable/";

    public interface Login {

        @POST("login.php")
        @FormUrlEncoded
        Observable<Result<User>> login(@FieldMap Map<String, String> map);

    }

    public interface Register {

        @POST("register.php")
        @FormUrlEncoded
        Observable<Result<Void>> register(@FieldMap Map<String, String> map);

    }

    public interface VerifyEmail {

        @POST("verify_email.php")
        @FormUrlEncoded
        Observable<Result<Void>> verify(@FieldMap Map<String, String> map);

    }

    public interface Import {

        /**
         * The school code fills the path segment, so each school has its own script; id travels in
         * the query string while params become form fields.
         */
        @POST("schools/{code}.php")
        @FormUrlEncoded
        Observable<Result<Form>> getForm(@Path("code") String code, @Query("id") String id, @FieldMap Map<String, String> params);

    }

    public interface ImportByHtml {

        /**
         * Same endpoint as Import, but sends a single form field holding page HTML instead of an
         * id and a field map.
         */
        @POST("schools/{code}.php")
        @FormUrlEncoded
        Observable<Result<Form>> getForm(@Path("code") String code, @Field("html") String html);

    }

    public interface Backup {

        @POST("backup.php")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Observable<Result<Void>> backup(@Body RequestBody body);

    }

    public interface Recovery {

        @POST("recovery.php")
        @FormUrlEncoded
        Observable<Result<List<Form>>> recover(@FieldMap Map<String, String> params);

    }

    public interface DropBackup {

        @POST("drop_backup.php")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Observable<Result<Void>> drop(@Body RequestBody body);

    }

    public interface GetSchool {

        /**
         * Emits the bare list of schools with no Result wrapper around it.
         */
        @GET("get_school.php")
        Observable<List<School>> getSchool();

    }

    public interface VerifyCode {

        /**
         * Returns the raw body unparsed; all three values are sent as query parameters.
         */
        @GET("verify_code.php")
        Observable<ResponseBody> getCode(@Query("url") String url, @Query("code") String code, @Query("id") String id);

    }

    public interface GetShareCode {

        @POST("share_send.php")
        @Headers({"Content-Type: application/json","Accept: application/json"})
        Observable<Result<String>> getCode(@Body RequestBody body);

    }

    public interface GetShareForm {

        @GET("share_recieve.php")
        Observable<Result<Form>> getForm(@Query("code") String code);

    }

    public interface Update {

        @GET("update.php")
        Observable<ResponseBody> update();

    }

    public interface Test {

        @GET("utils/ts.php")
        Observable<ResponseBody> test();

    }

}
