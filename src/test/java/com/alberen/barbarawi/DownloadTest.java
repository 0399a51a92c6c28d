/*
 * Robolectric tests of audio downloads from the first section's second tab, whose two rows are a
 * download that succeeds and one that fails. The app starts anew for each test. FileDownloader's
 * service is built and started directly, since Robolectric does not run services the app starts.
 * The tests follow each download through its snackbars, its row's button and progress bar, and the
 * status strings WPAudio returns.
 */
package com.alberen.barbarawi;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.fragment.TabbedFragment;
import com.alberen.barbarawi.net.RetroClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    Barbaraawi activity;
    TabbedFragment tab;

    @Before
    public void startApp() throws Exception {
        activity = Host.start();
        // Waits until the second tab's two audio rows are drawn, so both rows can be reached from
        // the start.
        assertTrue(Host.idleUntil(() -> Host.rows(Host.tab(activity, 1)).size() == 2));
        tab = Host.tab(activity, 1);
        Host.startDownloadService();
    }

    Button downloadButton(int row) {
        // Looked up anew on each call, because rows are rebound as progress changes and an old
        // reference could show stale text.
        return Host.list(tab).getChildAt(row).findViewById(R.id.audio_download);
    }

    @Test
    public void downloadShowsProgressCancelsAndKeepsStatusAndPath() throws Exception {
        WPAudio audio = tab.category.getAudios().get(0);
        downloadButton(0).performClick();
        assertTrue(Host.idleUntil(() -> "Downloading: Suuradda Al-Baqara".equals(Host.snackbar(activity))));
        // Progress rebinds the row, so the button shows a percent and the bar becomes visible.
        assertTrue(Host.idleUntil(() -> downloadButton(0).getText().toString().endsWith("%")));
        assertEquals(View.VISIBLE, Host.list(tab).getChildAt(0).findViewById(R.id.audio_progress).getVisibility());
        assertEquals("3", audio.getStatus());

        // The snackbar's action stops the download, which changes the status and shows the paused
        // message.
        Host.clickSnackbarAction(activity);
        assertEquals("2", audio.getStatus());
        assertTrue(Host.idleUntil(() -> "DWN: paused".equals(Host.snackbar(activity))));

        downloadButton(0).performClick();
        assertTrue(Host.idleUntil(() -> "Finished to download the Audio".equals(Host.snackbar(activity))));
        File file = new File(activity.getExternalFilesDir(null), "audios/al-baqara.wav");
        // The exact length shows the whole response body was written to the audio's file.
        assertEquals(44 + 8000 * 120, file.length());
        assertEquals("Downloaded", downloadButton(0).getText().toString());

        // The same audio fetched anew reports its status and path.
        WPAudio again = RetroClient.getInstance().getApi().getAudioInfo(543).execute().body().get(0);
        assertNotSame(audio, again);
        assertEquals("1", again.getStatus());
        assertEquals(file.getAbsolutePath(), again.getFilePath());
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        downloadButton(1).performClick();
        assertTrue(Host.idleUntil(() -> "Failed to download. Retry?".equals(Host.snackbar(activity))));
        // A failed download leaves the same status string as a paused one.
        assertEquals("2", tab.category.getAudios().get(1).getStatus());
        TextView failed = activity.findViewById(android.support.design.R.id.snackbar_text);
        Host.clickSnackbarAction(activity);
        // The retry fails again with the same text, so the check compares snackbar views to tell
        // the new snackbar from the first.
        assertTrue(Host.idleUntil(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != failed
                && "Failed to download. Retry?".equals(Host.snackbar(activity))));
    }
}
