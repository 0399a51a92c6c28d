/*
 * Robolectric tests that drive Barbaraawi against the local WordPressServer through Host. Each
 * test starts the app anew in startApp, so sections, tabs and the player begin from the first
 * section's first tab. Steps that wait on the network go through Host.idleUntil, which advances
 * the main looper until a condition holds. Steps the app handles on the main thread at once are
 * asserted with no waiting.
 */
package com.alberen.barbarawi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.fragment.TabbedFragment;
import com.alberen.barbarawi.net.ShowWebView;
import com.alberen.barbarawi.utils.DarUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Set anew before every test, so no state carries over from one test to the next.
     */
    Barbaraawi activity;

    @Before
    public void startApp() throws Exception {
        // Returns only after tab 0 of the first section shows rows, so every test may read that
        // tab at once.
        activity = Host.start();
    }

    /**
     * Reads the titles from the pager's adapter, not from drawn tab views. A null title would come
     * back as the string "null".
     */
    List<String> tabs() {
        ViewPager pager = activity.findViewById(R.id.vpPager);
        String[] titles = new String[pager.getAdapter().getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = String.valueOf(pager.getAdapter().getPageTitle(i));
        }
        return Arrays.asList(titles);
    }

    void select(int id) {
        // Calls the activity's drawer handler directly with the menu item, which does the same
        // work as a tap in the drawer.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(id));
    }

    String failedText() {
        TextView failed = activity.findViewById(R.id.failed_text);
        // Null when the error text is hidden, so asserting null means no error is shown.
        return failed.getVisibility() == View.VISIBLE ? failed.getText().toString() : null;
    }

    @Test
    public void startShowsTheFirstSectionsSubcategoriesAsTabs() {
        // The start screen is the first section: its name in the action bar, its subcategories as
        // tabs and the audios of the first tab.
        assertEquals("Quraan", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Juz Amma", "Suurado Dhaadheer", "Tajwiid"), tabs());
        assertEquals("Suuradda Al-Qadr", Host.rows(Host.tab(activity, 0)).get(0));
    }

    @Test
    public void drawerSwitchesSectionAndItsPages() throws Exception {
        TabbedFragment before = Host.tab(activity, 0);
        select(R.id.nav_tafsiir);
        // The new section's pages load over the network, so the test waits for a known row of its
        // first tab.
        assertTrue(Host.idleUntil(() -> Host.rows(Host.tab(activity, 0)).contains("Tafsiirka Al-Baqara 2")));
        assertEquals("Tafsiir", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Tafsiirka Al-Baqara", "Tafsiirka Yaasiin"), tabs());
        // A new section builds new page fragments rather than reusing the old ones.
        assertNotSame(before, Host.tab(activity, 0));

        // The section shown is not loaded again.
        TabbedFragment shown = Host.tab(activity, 0);
        select(R.id.nav_tafsiir);
        // Picking the section already shown keeps the same fragment and shows no progress, which
        // proves nothing was requested again.
        assertSame(shown, Host.tab(activity, 0));
        assertEquals(View.GONE, activity.mainProgress.getVisibility());

        // Radio and Books open ShowWebView with a "link" extra. The title check that follows shows
        // that these items leave the current section in place.
        select(R.id.nav_radio);
        Intent radio = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowWebView.class.getName(), radio.getComponent().getClassName());
        assertEquals("https://www.audio-portal.example/radio/", radio.getStringExtra("link"));
        select(R.id.nav_books);
        assertEquals("https://www.audio-portal.example/?post_type=books",
                shadowOf(activity).getNextStartedActivity().getStringExtra("link"));
        assertEquals("Tafsiir", activity.getSupportActionBar().getTitle());

        // A section picked from inside a subcategory starts anew: back opens the drawer.
        select(R.id.nav_quran);
        // Without smooth scrolling, page 2 becomes current at once, so its fragment and list exist
        // before the wait.
        activity.vpPager.setCurrentItem(2, false);
        assertTrue(Host.idleUntil(() -> Host.rows(Host.tab(activity, 2)).contains("Qaybta 1")));
        // The first row of this tab is a subcategory, so the click opens it in place of the
        // section's tabs.
        Host.list(Host.tab(activity, 2)).getChildAt(0).performClick();
        select(R.id.nav_tafsiir);
        // Back after a section change made from inside a subcategory does not return to the old
        // subcategory. It keeps the new section and opens the drawer.
        activity.onBackPressed();
        assertEquals(Arrays.asList("Tafsiirka Al-Baqara", "Tafsiirka Yaasiin"), tabs());
        assertTrue(Host.idleUntil(() -> {
            // The drawer only moves on computeScroll, which a drawn frame would call. Calling it
            // on each poll lets the slide finish.
            activity.drawer.computeScroll();
            return activity.drawer.isDrawerOpen(GravityCompat.START);
        }));
    }

    @Test
    public void sectionStatesAndReload() throws Exception {
        select(R.id.nav_dowrooyin);
        // An empty section shows "Nothing here" and hides the pager rather than showing empty
        // tabs.
        assertTrue(Host.idleUntil(() -> "Nothing here".equals(failedText())));
        assertEquals(View.GONE, activity.vpPager.getVisibility());

        // With the server not answering, the load fails and the tap-to-reload text appears.
        // Answering is switched back on before the tap, so the reload succeeds.
        Host.server().answering = false;
        select(R.id.nav_duruus);
        assertTrue(Host.idleUntil(() -> "Tap to reload ...".equals(failedText())));
        Host.server().answering = true;
        ((View) activity.errorView.getParent()).performClick();
        // The progress shows at once on the tap, before any response arrives.
        assertEquals(View.VISIBLE, activity.mainProgress.getVisibility());
        assertTrue(Host.idleUntil(() -> activity.vpPager.getVisibility() == View.VISIBLE));
        assertEquals(null, failedText());
        assertEquals(Arrays.asList("Cumdatul Axkaam"), tabs());

        // Once no network is active, "No internet" shows right after the selection, with no looper
        // idling.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        select(R.id.nav_muxadaaro);
        assertEquals("No internet", failedText());
    }

    @Test
    public void subcategoryOpensAndBackReturns() throws Exception {
        activity.vpPager.setCurrentItem(2, false);
        assertTrue(Host.idleUntil(() -> Host.rows(Host.tab(activity, 2)).contains("Qaybta 1")));
        Host.list(Host.tab(activity, 2)).getChildAt(0).performClick();
        // The subcategory's pages replace the section's: a single tab titled after it, with three
        // rows.
        assertTrue(Host.idleUntil(() -> Host.rows(Host.tab(activity, 0)).size() == 3));
        assertEquals(Arrays.asList("Qaybta 1"), tabs());
        assertEquals("Tajwiid Qaybta 1 \u2013 Cashar 3", Host.rows(Host.tab(activity, 0)).get(0));

        activity.onBackPressed();
        // Back rebuilds the parent section's tabs and returns the pager to the tab the subcategory
        // was opened from.
        assertTrue(Host.idleUntil(() -> Host.rows(Host.tab(activity, 2)).contains("Qaybta 2")));
        assertEquals(Arrays.asList("Juz Amma", "Suurado Dhaadheer", "Tajwiid"), tabs());
        assertEquals(2, activity.vpPager.getCurrentItem());

        // With no subcategory open, the first back opens the drawer and the next one finishes the
        // activity.
        activity.onBackPressed();
        // Nothing draws here, so the drawer's slide is driven by hand as a frame's draw drives it.
        assertTrue(Host.idleUntil(() -> {
            activity.drawer.computeScroll();
            return activity.drawer.isDrawerOpen(GravityCompat.START);
        }));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Finishing releases the shared MediaPlayer, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.getPlayer().getMediaPlayer()).getState());
    }

    @Test
    public void tapPlaysAudioStreamedOrDownloaded() throws Exception {
        // Every source reports a 2000 ms duration and no preparation delay, so preparation
        // completes as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        View player = activity.findViewById(R.id.player);
        assertEquals(View.GONE, player.getVisibility());

        TabbedFragment tab = Host.tab(activity, 0);
        Host.list(tab).getChildAt(0).performClick();
        WPAudio audio = tab.category.getAudios().get(0);
        // A row tap streams the audio from its URL and starts it without a tap on play, so the
        // button reads "Pause".
        assertTrue(Host.idleUntil(() -> activity.getPlayer().getMediaPlayer().isPlaying()));
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(DataSource.toDataSource(audio.getFileURL()), shadowOf(activity.getPlayer().getMediaPlayer()).getDataSource());
        assertEquals(audio.getFileURL(), DarUtils.getCurrentMediaURL(activity));
        TextView play = activity.findViewById(R.id.player_play);
        assertEquals("Pause", play.getText().toString());

        // A downloaded audio plays its file once the play button is tapped.
        WPAudio downloaded = tab.category.getAudios().get(1);
        // A file path marks the audio as downloaded. The tap then plays the file, and the player
        // waits in PREPARED until play is tapped.
        downloaded.setFilePath("/sdcard/audios/juz-amma-19.wav");
        Host.list(tab).getChildAt(1).performClick();
        assertTrue(Host.idleUntil(() -> shadowOf(activity.getPlayer().getMediaPlayer()).getState() == ShadowMediaPlayer.State.PREPARED));
        assertEquals(DataSource.toDataSource("/sdcard/audios/juz-amma-19.wav"), shadowOf(activity.getPlayer().getMediaPlayer()).getDataSource());
        assertFalse(activity.getPlayer().getMediaPlayer().isPlaying());
        play.performClick();
        assertTrue(activity.getPlayer().getMediaPlayer().isPlaying());

        // The player view is hidden by hand, then shown again through the options menu's player
        // item.
        player.setVisibility(View.GONE);
        shadowOf(activity).clickMenuItem(R.id.ac_player);
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    @Test
    public void aboutAndContactOpenTheirPages() {
        shadowOf(activity).clickMenuItem(R.id.ac_about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.audio-portal.example/aboutus/", about.getStringExtra("link"));
        shadowOf(activity).clickMenuItem(R.id.ac_contact);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://www.audio-portal.example/contact-us/", contact.getStringExtra("link"));

        // ShowWebView is built from the very intent that was started, to check that it loads the
        // link it was given.
        ShowWebView page = Robolectric.buildActivity(ShowWebView.class, contact).setup().get();
        assertEquals("https://www.audio-portal.example/contact-us/",
                shadowOf((android.webkit.WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void permissionRequestsAndResults() throws Exception {
        activity.requestPermision(Manifest.permission.READ_PHONE_STATE, Barbaraawi.PERMISSION_REQUEST_READ_PHONE_STATE, "why");
        // With no rationale due, the request goes out at once with its own request code.
        assertEquals(Barbaraawi.PERMISSION_REQUEST_READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestCode);

        // When an explanation is due, the request waits for YES on the snackbar.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        activity.requestPermision(Manifest.permission.WRITE_EXTERNAL_STORAGE, Barbaraawi.PERMISSION_REQUEST_READ_PHONE_MEMORY, "why");
        // The last request code is still the earlier one, which shows this request is held back
        // until the snackbar is answered.
        assertEquals(Barbaraawi.PERMISSION_REQUEST_READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Host.idleUntil(() -> "why".equals(Host.snackbar(activity))));
        Host.clickSnackbarAction(activity);
        assertEquals(Barbaraawi.PERMISSION_REQUEST_READ_PHONE_MEMORY, shadowOf(activity).getLastRequestedPermission().requestCode);

        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Each request code has its own granted message, shown in a snackbar.
        activity.onRequestPermissionsResult(Barbaraawi.PERMISSION_REQUEST_READ_PHONE_MEMORY, new String[]{""}, granted);
        assertTrue(Host.idleUntil(() -> "Read Phone Memory Permission granted".equals(Host.snackbar(activity))));
        activity.onRequestPermissionsResult(Barbaraawi.PERMISSION_REQUEST_CALL_PHONE, new String[]{""}, granted);
        assertTrue(Host.idleUntil(() -> "Call Permission granted".equals(Host.snackbar(activity))));
    }

    @Test
    public void reportExceptionOffersAnEmailWithTheStackTrace() throws Exception {
        AppMain.getInstance().reportException(new IllegalStateException("boom"));
        // reportException shows a snackbar whose action offers to send the report by email.
        assertTrue(Host.idleUntil(() -> Host.snackbar(activity) != null && Host.snackbar(activity).startsWith("Unexpected event")));
        Host.clickSnackbarAction(activity);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the email intent, with the message in the subject and the stack trace,
        // naming the exception class, in the text.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Exception: boom", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException"));
    }

    @Test
    public void uncaughtExceptionRestartsTheActivity() {
        // The default handler present once the app has started must restart Barbaraawi in a new
        // task and kill the process.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Barbaraawi.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
