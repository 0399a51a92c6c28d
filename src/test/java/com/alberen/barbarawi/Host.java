package com.alberen.barbarawi;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alberen.barbarawi.data.MainCategories;
import com.alberen.barbarawi.fragment.TabbedFragment;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import wordpress.WordPressServer;

/**
 * The host's part of a run: the stand-in server on 127.0.0.1 with the base-URL setting pointed at
 * it, Barbaraawi built from the manifest, FileDownloader's service built when the app asks for it,
 * and the main looper idled with time while the network answers.
 */
public class Host {

    static WordPressServer server;

    public static WordPressServer server() throws Exception {
        // Created once per JVM and shared by all tests.
        if (server == null) {
            // Retrofit takes the JVM for Android, and so posts its callbacks to the main looper,
            // only where the VM is named Dalvik, as on a device.
            System.setProperty("java.vm.name", "Dalvik");
            server = new WordPressServer("stubs/wordpress/library.json");
            // Set once the server's port is known, before the app reads it.
            System.setProperty("barbarawi.base_url", server.baseUrl());
        }
        // Reset on every call so a test that turned answering off does not affect the next one.
        server.answering = true;
        return server;
    }

    /** Starts the app and waits until the first tab of the first section shows its rows. */
    public static Barbaraawi start() throws Exception {
        server();
        // The sections are kept in a static list with what was loaded into them; each run starts anew.
        Field categories = MainCategories.class.getDeclaredField("categories");
        categories.setAccessible(true);
        categories.set(null, null);
        Barbaraawi activity = Robolectric.buildActivity(Barbaraawi.class).setup().get();
        // The result is not checked: each test asserts what it needs itself.
        idleUntil(() -> !rows(tab(activity, 0)).isEmpty());
        return activity;
    }

    public static void startDownloadService() {
        // Flags and start id are both 0.
        Robolectric.buildService(FileDownloadService.SharedMainProcessService.class).create().startCommand(0, 0);
    }

    /** Idles the main looper with time until the condition holds; false when it never did. */
    public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of 10 ms sleep and 100 ms of looper time: about 3 s of wall time and
        // 30 s of looper time.
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            // The sleep gives network threads time to answer before the looper runs their
            // callbacks.
            Thread.sleep(10);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    /** The page that the pager shows at a position. */
    public static TabbedFragment tab(Barbaraawi activity, int position) {
        // The tag FragmentPagerAdapter gives its pages. Null when the page has not been created.
        return (TabbedFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.vpPager + ":" + position);
    }

    public static RecyclerView list(TabbedFragment tab) {
        // Null before the page has a view, so rows() then returns an empty list.
        return tab == null || tab.getView() == null ? null : (RecyclerView) tab.getView().findViewById(R.id.list);
    }

    /** The texts of the rows that a page's list shows. */
    public static List<String> rows(TabbedFragment tab) {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list(tab);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Audio rows have audio_title. Category rows use text1.
            TextView text = row.findViewById(R.id.audio_title);
            rows.add(String.valueOf((text != null ? text : (TextView) row.findViewById(android.R.id.text1)).getText()));
        }
        return rows;
    }

    public static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is shown.
        return text == null ? null : text.getText().toString();
    }

    public static void clickSnackbarAction(Activity activity) {
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
    }
}
