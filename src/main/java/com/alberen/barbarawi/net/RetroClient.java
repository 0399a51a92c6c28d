package com.alberen.barbarawi.net;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroClient {

    /**
     * Lazily created and not synchronized; two threads calling getInstance at once before it is
     * set can each build a separate client.
     */
    private static RetroClient instance;
    //we created an object of interface
    private API api;

    // constructor
    //create object of retro builder using retro call from interface and passing base url
    public RetroClient() {
        // Gson maps the JSON arrays onto the List types declared in API; without this converter
        // the Call return types cannot be deserialized.
        // The system property "barbarawi.base_url" points the client at another server.
        api = new Retrofit.Builder().baseUrl(System.getProperty("barbarawi.base_url", API.BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(API.class);
    }

    //way to get object of retrofit
    //returns instance if its already created else creates a new one
    public static RetroClient getInstance() {
        if (instance == null) {
            instance = new RetroClient();
        }
        return instance;
    }
    //returns the API interface object
    public API getApi() {
        return api;
    }
}
