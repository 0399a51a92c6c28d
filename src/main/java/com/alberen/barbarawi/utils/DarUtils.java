/*
 * Static helpers shared across the app. Font size and the current media URL are stored in the
 * private DarAlHadeethSettings preferences file. The class also checks connectivity, parses HTML
 * according to the OS version and queues downloads. downloadFromUrl calls inNetworkAvailable
 * first. It then picks a destination: the app's external audios folder if that folder already
 * exists, otherwise the public Downloads directory. It queues a DownloadManager request only when
 * no file with the URL's last path segment is already there. Each outcome is reported with a short
 * Toast.
 */
package com.alberen.barbarawi.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.Toast;

import com.alberen.barbarawi.data.Downloadable;

import java.io.File;

public class DarUtils {
    /**
     * A different base path from API.BASE_URL; RetroClient builds its client from API.BASE_URL,
     * not from this constant.
     */
    public static final String BASE_URL = "http://lectures-portal.example/wp-json/wp/v2/";

    //for permissions
    private static final int PERMISSION_DENIED = 1001;
    private static final int PERMISSION_FOREVER_DENIED = 1002;

    public static int getFontSize(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DarAlHadeethSettings", Context.MODE_PRIVATE);
        // Returns 16 until setFontSize has stored a value; stored sizes are returned as written,
        // with no range check.
        return sp.getInt("DarAlHadeethFontSize", 16);
    }

    public static void setFontSize(Context context, int size) {
        SharedPreferences sp = context.getSharedPreferences("DarAlHadeethSettings", Context.MODE_PRIVATE);
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a getFontSize call right after this one already sees the new size.
        sp.edit().putInt("DarAlHadeethFontSize", size).apply();
    }

    public static String getCurrentMediaURL(Context context) {
        SharedPreferences sp = context.getSharedPreferences("DarAlHadeethSettings", Context.MODE_PRIVATE);
        // Reads the same preferences file and key that setCurrentMediaURL writes, falling back to
        // the default given here if nothing was saved.
        return sp.getString("DarAlHadeethCurrentMediaURL", "");
    }

    public static void setCurrentMediaURL(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences("DarAlHadeethSettings", Context.MODE_PRIVATE);
        sp.edit().putString("DarAlHadeethCurrentMediaURL", url).apply();
    }

    //Network Check
    public static boolean inNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo nInfo = connectivity.getActiveNetworkInfo();
            // Only the CONNECTED state counts; a connecting network, no active network or a null
            // ConnectivityManager all give false.
            if (nInfo != null && nInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        Spanned result;
        // FROM_HTML_MODE_LEGACY exists from API 24 (N); older versions take the one-argument
        // overload, which the deprecation suppression above covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static void downloadFromUrl(Context context, Downloadable item) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        //check network
        if (inNetworkAvailable(context)) {
            //get file url
            String url = item.getFileURL();
            // Every file name below is the URL's last path segment, e.g. a URL ending in
            // /lecture1.mp3 gives lecture1.mp3, so two URLs ending in the same name count as the
            // same file.
            Uri downloadURI = Uri.parse(url);

            //define in which directory storing file
            String localDir = "audios";
            // getExternalFilesDir(null) is the app-specific external directory; this method never
            // creates the audios subfolder, so the first branch is taken only once the folder is
            // already present.
            String folder = context.getExternalFilesDir(null).getAbsolutePath() + File.separator + localDir;
            File myDirectory = new File(folder);
            File audioFile = new File(myDirectory, downloadURI.getLastPathSegment());

            // The existence check and the request below both use the app's private audios folder.
            if (myDirectory.exists()) {

                // log the path of the file
                Log.e("DarUtils", "myDirectory : " + audioFile.getPath());
                Log.e("DarUtils", "Path : " + audioFile.getAbsolutePath());
                //check if file exist not download again
                if (audioFile.exists()) {
                    Toast.makeText(context, "File already downloaded", Toast.LENGTH_SHORT).show();
                } else {
                    //create download

                    DownloadManager.Request request = new DownloadManager.Request(downloadURI);
                    request.setTitle("AudioLibrary");
                    request.setDescription("Downloading ...");
                    // HONEYCOMB is API 11, so on any supported modern device the media scanner may
                    // index the finished file and the notification stays visible after completion.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    //set in directory and file name
                    request.setDestinationInExternalFilesDir(context, null, localDir + File.separator + downloadURI.getLastPathSegment());
                    //add download
                    downloadManager.enqueue(request);
                    Toast.makeText(context, "Start downloading", Toast.LENGTH_SHORT).show();
                }
            } else {
                // fall back to the public Downloads directory
                File downloadsFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + downloadURI.getLastPathSegment());

                //show file path
                Log.e("DarUtils", "Path : " + downloadsFile.getAbsolutePath());
                // The already-downloaded check repeats here against the public Downloads
                // directory, using the same last-segment name that the request below writes to.
                if (downloadsFile.exists()) {
                    Toast.makeText(context, "File Already downloaded", Toast.LENGTH_SHORT).show();
                } else {
                    //create download
                    DownloadManager.Request request = new DownloadManager.Request(downloadURI);
                    request.setTitle("AudioLibrary");
                    request.setDescription("Downloading ...");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }
                    // Saves into shared public storage, unlike the
                    // setDestinationInExternalFilesDir call in the first branch, which writes to
                    // app-specific storage.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadURI.getLastPathSegment());
                    //add download
                    downloadManager.enqueue(request);
                    Toast.makeText(context, "Start download", Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            // When offline, no file check runs and nothing is queued.
            Toast.makeText(context, "No internet", Toast.LENGTH_SHORT).show();
        }

    }

}
