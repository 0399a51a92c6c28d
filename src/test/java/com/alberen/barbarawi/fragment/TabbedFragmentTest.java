/*
 * Drives the tabbed audio lists of the running app through their states: an empty category, no
 * network, a server that does not answer followed by a reload, and paging by scrolling. Each test
 * starts the app with Host.start and moves between pages through the ViewPager. It finds a
 * TabbedFragment with Host.tab and uses Host.idleUntil to wait until a condition on that
 * fragment's rows, list or failure text holds.
 */
package com.alberen.barbarawi.fragment;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alberen.barbarawi.Barbaraawi;
import com.alberen.barbarawi.Host;
import com.alberen.barbarawi.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabbedFragmentTest {

    Barbaraawi activity;

    @Before
    public void startApp() throws Exception {
        activity = Host.start();
    }

    /**
     * Returns the failure text only while it is visible, so null means the tab shows no failure.
     */
    static String failed(TabbedFragment tab) {
        TextView failed = tab.getView().findViewById(R.id.failed_text);
        return failed.getVisibility() == View.VISIBLE ? failed.getText().toString() : null;
    }

    /** Opens a subcategory of Tajwiid, the third tab of Quraan, and waits for its page. */
    void openTajwiid(int row) throws Exception {
        ((ViewPager) activity.findViewById(R.id.vpPager)).setCurrentItem(2, false);
        // The Tajwiid page lists two subcategories. Clicking one puts that subcategory's audios in
        // the first tab, whose category name then starts with "Qaybta".
        assertTrue(Host.idleUntil(() -> Host.rows(Host.tab(activity, 2)).size() == 2));
        Host.list(Host.tab(activity, 2)).getChildAt(row).performClick();
        assertTrue(Host.idleUntil(() -> Host.tab(activity, 0) != null && Host.tab(activity, 0).category.getName().startsWith("Qaybta")));
    }

    @Test
    public void tabStatesAndReload() throws Exception {
        openTajwiid(1);
        // The subcategory in row 1 has no audios, so its tab reports "Nothing here".
        assertTrue(Host.idleUntil(() -> "Nothing here".equals(failed(Host.tab(activity, 0)))));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected network is kept here so it can be restored before the server case below.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Going back before each reopen makes openTajwiid start again from the Tajwiid page.
        activity.onBackPressed();
        openTajwiid(0);
        assertTrue(Host.idleUntil(() -> "No internet".equals(failed(Host.tab(activity, 0)))));

        // A tab of audios that failed to load loads its audios again from the reload button.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // While answering is false the server closes every request unanswered, so the tab offers a
        // reload. The reload click shows mainProgress at once, and once the server answers again
        // the three rows load and the failure text hides.
        Host.server().answering = false;
        activity.onBackPressed();
        openTajwiid(0);
        assertTrue(Host.idleUntil(() -> "Tap to reload ...".equals(failed(Host.tab(activity, 0)))));
        Host.server().answering = true;
        Host.tab(activity, 0).getView().findViewById(R.id.reload_btn).performClick();
        assertEquals(View.VISIBLE, Host.tab(activity, 0).mainProgress.getVisibility());
        assertTrue(Host.idleUntil(() -> Host.rows(Host.tab(activity, 0)).size() == 3));
        assertEquals(null, failed(Host.tab(activity, 0)));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAnEmptyOne() throws Exception {
        TabbedFragment tab = Host.tab(activity, 0);
        // At start the first tab holds only the first page of 15 audios.
        assertEquals(15, tab.category.getAudios().size());
        LinearLayoutManager layout = (LinearLayoutManager) Host.list(tab).getLayoutManager();

        // A scroll to the end without network leaves the next page to the next scroll.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Reaching row 14 without network loads nothing. Only a later scroll that reaches the end
        // again, after scrolling back to row 0 with the network restored, fetches page 2, bringing
        // the list to 20 audios and the last page to 2.
        Host.list(tab).scrollToPosition(14);
        assertTrue(Host.idleUntil(() -> layout.findLastVisibleItemPosition() == 14));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Host.list(tab).scrollToPosition(0);
        assertTrue(Host.idleUntil(() -> layout.findFirstVisibleItemPosition() == 0));
        Host.list(tab).scrollToPosition(14);
        assertTrue(Host.idleUntil(() -> tab.category.getAudios().size() == 20));
        assertEquals("Suuradda An-Naba", tab.category.getAudios().get(19).getFileTitle());
        assertEquals(2, tab.category.getLastPage());

        RecyclerView list = Host.list(tab);
        // Reaching row 19 asks for page 3, which comes back empty. That sets isLastPage, leaves 20
        // audios and shows no failure text.
        list.scrollToPosition(19);
        assertTrue(Host.idleUntil(() -> tab.isLastPage));
        assertEquals(20, tab.category.getAudios().size());
        assertEquals(null, failed(tab));
    }
}
