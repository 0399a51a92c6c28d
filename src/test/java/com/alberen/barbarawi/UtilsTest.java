/*
 * Checks the utility side of the app under Robolectric: the font size and media URL settings kept
 * by DarUtils, its network check, HTML decoding and its download path with the toast each case
 * shows. It also covers PreferenceSaver, the API calls made through RetroClient against the server
 * that Host.server returns, and the fixed list of main categories. Tests change shadow state
 * through context, mainly the active network, and read results back through assertions on return
 * values, toasts and the shadow DownloadManager.
 */
package com.alberen.barbarawi;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.alberen.barbarawi.data.MainCategories;
import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.data.WPAudioCategory;
import com.alberen.barbarawi.net.API;
import com.alberen.barbarawi.net.RetroClient;
import com.alberen.barbarawi.utils.DarUtils;
import com.alberen.barbarawi.utils.PreferenceSaver;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Robolectric creates a new application for each test, so settings and shadow state written in
     * one test do not carry into the next.
     */
    Context context = RuntimeEnvironment.getApplication();

    /**
     * Replaces what getActiveNetworkInfo returns; null stands for no active network at all.
     */
    void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void darUtilsSettingsNetworkCheckAndHtml() {
        // Before any write, the font size reads as 16 and the media URL as an empty string.
        assertEquals(16, DarUtils.getFontSize(context));
        DarUtils.setFontSize(context, 20);
        assertEquals(20, DarUtils.getFontSize(context));
        assertEquals("", DarUtils.getCurrentMediaURL(context));
        DarUtils.setCurrentMediaURL(context, "http://127.0.0.1/files/a.wav");
        assertEquals("http://127.0.0.1/files/a.wav", DarUtils.getCurrentMediaURL(context));

        // The runtime starts with a connected network, so the check passes. A network that is only
        // CONNECTING counts as unavailable, and so does no network at all.
        assertTrue(DarUtils.inNetworkAvailable(context));
        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(DarUtils.inNetworkAvailable(context));
        setNetwork(null);
        assertFalse(DarUtils.inNetworkAvailable(context));

        // The entity &amp; decodes to & and &#8217; decodes to a right single quotation mark.
        assertEquals("Salaadda & Wuduu\u2019a", DarUtils.fromHtml("Salaadda &amp; Wuduu&#8217;a").toString());
    }

    @Test
    public void downloadFromUrlThroughTheDownloadManager() throws Exception {
        // Only id and audio_url are set. The files checked below are named a.wav, the last segment
        // of that URL.
        WPAudio item = new Gson().fromJson("{\"id\": 7, \"audio_url\": \"http://127.0.0.1/files/a.wav\"}", WPAudio.class);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));

        // With network and no local copy, the first call queues exactly one request and shows the
        // "Start download" toast.
        DarUtils.downloadFromUrl(context, item);
        assertEquals("Start download", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
        File publicFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.wav");
        // The non-short-circuit | makes createNewFile run even when mkdirs returns false because
        // the directory already exists. Once that file sits in the public Downloads directory, the
        // next call shows the capitalised "Already" message.
        assertTrue(publicFile.getParentFile().mkdirs() | publicFile.createNewFile());
        DarUtils.downloadFromUrl(context, item);
        assertEquals("File Already downloaded", ShadowToast.getTextOfLatestToast());

        File audios = new File(context.getExternalFilesDir(null), "audios");
        // The public file is still present when audios/a.wav is added under the app's own files.
        // The toast then uses lower-case "already", so the two checks are told apart by their
        // text.
        assertTrue(audios.mkdirs() && new File(audios, "a.wav").createNewFile());
        DarUtils.downloadFromUrl(context, item);
        assertEquals("File already downloaded", ShadowToast.getTextOfLatestToast());

        // Without network the toast is "No internet". A request count that is still 1 shows that
        // none of the last three calls queued a download.
        setNetwork(null);
        DarUtils.downloadFromUrl(context, item);
        assertEquals("No internet", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void preferenceSaverKeepsStringsAndIntsUntilCleared() {
        // clearAll drops strings and ints alike, so both getters fall back to the defaults they
        // are passed.
        PreferenceSaver pref = new PreferenceSaver(context);
        assertEquals("none", pref.getData("k", "none"));
        pref.saveData("k", "v");
        pref.saveInt("n", 3);
        assertEquals("v", pref.getData("k", "none"));
        assertEquals(3, pref.getInt("n", 0));
        pref.clearAll();
        assertEquals("none", pref.getData("k", "none"));
        assertEquals(0, pref.getInt("n", 0));
    }

    @Test
    public void apiCallsThroughRetroClient() throws Exception {
        // Host.server() runs before any call is made. Each execute() runs its call on this thread,
        // so body() is ready for the assertions.
        Host.server();
        API api = RetroClient.getInstance().getApi();
        // Category 54 has three subcategories. Only the third, Tajwiid, has children of its own,
        // and page 2 of that list is empty.
        List<WPAudioCategory> sections = api.getCategories(54).execute().body();
        assertEquals(3, sections.size());
        assertEquals("Tajwiid", sections.get(2).getName());
        assertTrue(sections.get(2).getHaveChilds());
        assertFalse(sections.get(0).getHaveChilds());
        assertTrue(api.getMoreCategories(54, 2).execute().body().isEmpty());
        assertEquals(1, api.categoryLookup(54).execute().body().size());

        // Category 541 holds 20 audios: 15 come on the first page and 5 on page 2. A newly parsed
        // item reports -1 from getDownload.
        List<WPAudio> audios = api.getAudioInfo(541).execute().body();
        assertEquals(15, audios.size());
        assertEquals("Suuradda Al-Qadr", audios.get(0).getFileTitle());
        assertTrue(audios.get(0).getFileURL().endsWith("/files/juz-amma-20.wav"));
        assertEquals(-1, audios.get(0).getDownload());
        List<WPAudio> more = api.getMoreAudioInfo(541, 2).execute().body();
        assertEquals(5, more.size());
        assertEquals("Suuradda An-Naba", more.get(4).getFileTitle());
        assertEquals(1, api.audioLookup(541).execute().body().size());
    }

    @Test
    public void mainCategoriesEndAfterNine() {
        // Indexes 0 to 8 give the nine categories, and index 9 returns null rather than throwing.
        assertEquals(54, MainCategories.getCategory(0).getId());
        assertEquals("Book", MainCategories.getCategory(8).getName());
        assertNull(MainCategories.getCategory(9));
    }
}
