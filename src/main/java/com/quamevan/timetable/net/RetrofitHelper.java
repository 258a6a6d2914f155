package com.quamevan.timetable.net;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for the ServiceAPI interfaces: Gson parses the JSON answers and every
 * call returns an RxJava 2 Observable. A new client is built for each request, so the server
 * address is read anew each time.
 */
public class RetrofitHelper {

    /**
     * The server the app talks to: the system property "timetable.server" if it is set, otherwise
     * ServiceAPI.root. The value must end with "/".
     */
    public static String root() {
        return System.getProperty("timetable.server", ServiceAPI.root);
    }

    public Retrofit getInstance() {
        return new Retrofit.Builder()
                .baseUrl(root())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
