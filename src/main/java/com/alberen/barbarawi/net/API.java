/*
 * Declares the Retrofit endpoints that RetroClient turns into a working API object. There are
 * category and audio listings, each filtered by a category id passed as a query parameter, with a
 * fixed page size and, for audios, a fixed sort. Each method returns a Call that the caller
 * executes or enqueues, and RetroClient's Gson converter maps the JSON arrays onto the declared
 * lists.
 */
package com.alberen.barbarawi.net;

import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.data.WPAudioCategory;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The first-page methods omit page; the getMore variants add it to the same fixed query, so page 2
 * onward continues the same 15-item listing.
 */
public interface API {
    //main link using for retrofit
    String BASE_URL = "https://audio-library.example/wp-json/wp/v2/";

    //main categories
    @GET("audio_category-api?per_page=15")
    Call<List<WPAudioCategory>> getCategories(@Query("parent") int catId);

    //more main categories
    @GET("audio_category-api?per_page=15")
    Call<List<WPAudioCategory>> getMoreCategories(@Query("parent") int catId, @Query("page") int page);

    //category info
    @GET("audio_category-api?per_page=1")
    Call<List<WPAudioCategory>> categoryLookup(@Query("parent") int catId);

    //audio info
    @GET("audios-api?per_page=15&orderby=slug&order=desc")
    Call<List<WPAudio>> getAudioInfo(@Query("audio_category-api") int catId);

    //more audio info
    @GET("audios-api?per_page=15&orderby=slug&order=desc")
    Call<List<WPAudio>> getMoreAudioInfo(@Query("audio_category-api") int catId, @Query("page") int page);

    /**
     * Like categoryLookup, asks the server for one entry only, so the caller sees at most one
     * audio for the category.
     */
    @GET("audios-api?per_page=1")
    Call<List<WPAudio>> audioLookup(@Query("audio_category-api") int catId);
}
