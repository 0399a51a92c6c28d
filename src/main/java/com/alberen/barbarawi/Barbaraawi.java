/*
 * Runs the main screen. A navigation drawer picks one of the top-level audio sections, whose
 * subcategories are fetched over the network and shown as ViewPager pages, one TabbedFragment per
 * subcategory. activeCategory is the category whose children are the pages. Opening a subcategory
 * pushes the current one on catStack and shows the chosen one as the single page; Back pops it
 * again. Views are bound in onPostCreate, which also selects the first section, so showProgress
 * and the pager can be used only after it. The activity also hosts the audio player, shows
 * snackbars for AppMain and handles runtime permission requests.
 */
package com.alberen.barbarawi;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alberen.barbarawi.audio.AudioPlayer;
import com.alberen.barbarawi.data.MainCategories;
import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.data.WPAudioCategory;
import com.alberen.barbarawi.fragment.TabbedFragment;
import com.alberen.barbarawi.net.RetroClient;
import com.alberen.barbarawi.net.ShowWebView;
import com.alberen.barbarawi.utils.DarUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Barbaraawi extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Request codes passed to requestPermision and matched again in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_READ_PHONE_STATE = 1;
    public static final int PERMISSION_REQUEST_READ_PHONE_MEMORY = 2;
    public static final int PERMISSION_REQUEST_CALL_PHONE =3;
    LinearLayout downloadView;

    /**
     * States accepted by showProgress, each deciding which of the pager, spinner, message and
     * image are shown.
     */
    public static final int PROGRESS_LOADING = 0;
    public static final int PROGRESS_FAILED = 1;
    public static final int PROGRESS_NOTHING = 2;
    public static final int PROGRESS_FINISHED = 3;
    public static final int PROGRESS_NONET = 4;

    ViewPager vpPager;
    MyPagerAdapter adapterViewPager;
    ProgressBar mainProgress;
    DrawerLayout drawer;
    NavigationView navigationView;
    TextView errorView;
    ImageView cloud;
    View kivuli;

    /**
     * Parents of activeCategory, in the order they were opened. A new stack is created each time a
     * different section is selected, so it is null until handleItemSelection has loaded one.
     */
    Stack<WPAudioCategory> catStack;
    WPAudioCategory activeCategory;
    /**
     * Set by MyPagerAdapter's constructor and used by recreateViewPager to remove old pages.
     */
    FragmentManager fragmentManager;
    /**
     * The fragment most recently built by the adapter, which is not necessarily the page on
     * screen.
     */
    TabbedFragment activeFragment;

    /**
     * Set in onDestroy so that network callbacks arriving late no longer touch views or the
     * adapter.
     */
    boolean isDestroyed;
    AudioPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed as the handler for uncaught exceptions on every thread of the process, before
        // the layout is inflated, so crashes during setup reach it too.
        Thread.setDefaultUncaughtExceptionHandler(
                new MyExceptionHandler(
                        this,
                        Barbaraawi.class)
        );

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimaryDark));
        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_menu));
        setSupportActionBar(toolbar);


        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Registers with the application object so downloads and error reports can show snackbars
        // here.
        AppMain.getInstance().setActivity(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // showProgress uses these views, so it can be called only after this point.
        mainProgress = findViewById(R.id.main_progressBar);
        errorView = findViewById(R.id.failed_text);
        cloud = findViewById(R.id.cloud);
        kivuli = findViewById(R.id.kivuli);

        // The adapter must exist before handleItemSelection below, which refreshes it and, through
        // recreateViewPager, needs the fragmentManager set by the adapter's constructor.
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());
        vpPager = findViewById(R.id.vpPager);
        vpPager.setAdapter(adapterViewPager);

        PagerTabStrip strip = vpPager.findViewById(R.id.pager_header);
        strip.setTabIndicatorColorResource(R.color.colorPrimaryDark);
        strip.setDrawFullUnderline(false);

        //quran by default
        handleItemSelection(R.id.nav_quran);

        // The player starts with no audio; playAudio later hands items to it.
        playerView = findViewById(R.id.player);
        player = new AudioPlayer(this, playerView, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isDestroyed = true;

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first climbs out of opened subcategories and restores the page the parent showed.
        // With none left it opens the drawer. Only when the drawer is already open does it stop
        // and release the player and leave the activity.
        if (!catStack.empty()) {

            activeCategory = catStack.pop();
            recreateViewPager();

            vpPager.setCurrentItem(activeCategory.getLastPage(), false);
        } else if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        } else {
            // Any exception while stopping or releasing the player is ignored, so leaving still
            // goes ahead.
            try {
                player.getMediaPlayer().stop();
                player.getMediaPlayer().release();
            } catch (Exception e) {
            }
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The about and contact items open a web view on a fixed page; other items go to the
        // superclass.
        switch (id) {
            case R.id.ac_player:
                player.showPlayer();
                break;
            case R.id.ac_about:
                Intent i = new Intent(Barbaraawi.this, ShowWebView.class);
                i.putExtra("link", "https://www.audio-portal.example/aboutus/");
                startActivity(i);
                break;
            case R.id.ac_contact:
                i = new Intent(Barbaraawi.this, ShowWebView.class);
                i.putExtra("link", "https://www.audio-portal.example/contact-us/");
                startActivity(i);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        handleItemSelection(item.getItemId());

        return true;
    }

    /**
     * Maps a drawer item to the index of a top-level category in MainCategories. The radio and
     * books items open a web view instead and leave the pager untouched. An unknown id falls back
     * to index 0.
     */
    private void handleItemSelection(int id) {
        int index = 0;

        if (id == R.id.nav_quran) {
            index = 0;
        } else if (id == R.id.nav_tafsiir) {
            index = 1;
        } else if (id == R.id.nav_duruus) {
            index = 2;
        } else if (id == R.id.nav_muxadaaro) {
            index = 3;
        } else if (id == R.id.nav_khudbado) {
            index = 4;
        } else if (id == R.id.nav_dowrooyin) {
            index = 5;
        } else if (id == R.id.nav_fataawa) {
            index = 6;
        } else if (id == R.id.nav_radio) {
            Intent i = new Intent(Barbaraawi.this, ShowWebView.class);
            i.putExtra("link", "https://www.audio-portal.example/radio/");
            startActivity(i);
            return;
        }else if (id == R.id.nav_books) {
            Intent i = new Intent(Barbaraawi.this, ShowWebView.class);
            i.putExtra("link", "https://www.audio-portal.example/?post_type=books");
            startActivity(i);
            return;
        }

        final WPAudioCategory main = MainCategories.getCategory(index);

        // Nothing is reloaded when activeCategory already has the chosen section's id; in that
        // case only the drawer closes. Otherwise the section becomes active, with an empty stack
        // of parents.
        if (activeCategory == null || activeCategory.getId() != main.getId()) {
            activeCategory = main;
            // Another section leaves the subcategories opened before it behind.
            catStack = new Stack<>();

            getSupportActionBar().setTitle(activeCategory.getName());
            // The fetch runs asynchronously. The pager is rebuilt at once from whatever children
            // the section already holds, and refreshed again when the response arrives.
            getAudioCategory(activeCategory);


            recreateViewPager();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Takes a View so it can serve as a click handler; it retries the fetch for the active
     * category.
     */
    public void reloadCategory(View v) {
        getAudioCategory(activeCategory);
    }

    /**
     * Loads main's subcategories and sets the screen state from the outcome. Children already on
     * main take precedence over a failure: with an empty or failed response, or no network, the
     * pages are still shown when getChilds() is not null. NOTHING, FAILED or NONET is shown only
     * when it is null. A non-empty response replaces the children and refreshes the pager.
     */
    public void getAudioCategory(final WPAudioCategory main) {
        showProgress(PROGRESS_LOADING);

        if (DarUtils.inNetworkAvailable(this)) {
            final Call<List<WPAudioCategory>> call = RetroClient.getInstance().getApi().getCategories(main.getId());
            call.enqueue(new Callback<List<WPAudioCategory>>() {
                @Override
                public void onResponse(Call<List<WPAudioCategory>> call, Response<List<WPAudioCategory>> response) {
                    // Retrofit gives a null body for an unsuccessful HTTP status, so that case is
                    // handled like an empty list.
                    List<WPAudioCategory> page = response.body();

                    if (page != null && !page.isEmpty()) {
                        main.setChilds(page);
                        showProgress(PROGRESS_FINISHED);
                        refreshFragments();
                    } else if (main.getChilds() != null) {
                        showProgress(PROGRESS_FINISHED);
                    } else {
                        showProgress(PROGRESS_NOTHING);
                    }

                    Log.e("THE-RESPONSE", main.toString());
                }

                @Override
                public void onFailure(Call<List<WPAudioCategory>> call, Throwable t) {
                    if (main.getChilds() != null) {
                        showProgress(PROGRESS_FINISHED);
                    } else {
                        showProgress(PROGRESS_FAILED);
                    }
                }
            });
        } else {
            if (main.getChilds() != null) {
                showProgress(PROGRESS_FINISHED);
            } else {
                showProgress(PROGRESS_NONET);
            }
        }
    }

    /**
     * Rebuilds every page for the current activeCategory; it is called each time activeCategory
     * changes.
     */
    private void recreateViewPager() {
        try {
            // fragmentManager is set by the adapter's constructor, which runs in onPostCreate;
            // before that a NullPointerException is thrown and caught, and the adapter is
            // refreshed anyway. getFragments() gives a copy without the detached pages, so the
            // pages that the adapter made are removed through a transaction; else the adapter
            // would attach them again under the new titles.
            List<Fragment> fragments = adapterViewPager.pages;
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragments) {
                transaction.remove(fragment);
            }
            transaction.commitNowAllowingStateLoss();
            // Cleared so that the list holds only the pages built for the new category once
            // getItem runs again.
            fragments.clear();

            refreshFragments();
        } catch (Exception e) {
            e.printStackTrace();

            refreshFragments();
        }
    }

    /**
     * notifyDataSetChanged, together with getItemPosition returning POSITION_NONE, makes the pager
     * rebuild every page. The call is skipped after onDestroy, and any exception, such as one from
     * an adapter not yet created, is swallowed.
     */
    public void refreshFragments() {
        try {
            if (!isDestroyed) {
                adapterViewPager.notifyDataSetChanged();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Saves the current page on the parent so Back can return to it, then shows category as the
     * only page by wrapping it as the single child of a new WPAudioCategory. For example, opening
     * a subcategory from page 3 pushes the parent with lastPage 3; Back pops it and selects page 3
     * again.
     */
    public void openCategory(WPAudioCategory category) {
        activeCategory.setLastPage(vpPager.getCurrentItem());
        catStack.push(activeCategory);

        WPAudioCategory wrapper = new WPAudioCategory();
        ArrayList<WPAudioCategory> list = new ArrayList<>();
        list.add(category);
        wrapper.setChilds(list);
        activeCategory = wrapper;

        recreateViewPager();
    }

    public AudioPlayer getPlayer() {
        return player;
    }

    View playerView;

    /**
     * When no player exists, one is created with ai, and fragment and autoPlay are not passed on;
     * otherwise the existing player receives all three.
     */
    public void playAudio(TabbedFragment fragment, WPAudio ai, boolean autoPlay) {
        if (player == null) {
            player = new AudioPlayer(this, playerView, ai);
        } else {
            player.playAudio(fragment, ai, autoPlay);
        }
    }

    /**
     * Builds one page per child of activeCategory; with no active category, or one without
     * children, the pager is empty.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {
        private int NUM_ITEMS = 1;
        /**
         * Every fragment built by getItem, kept so that recreateViewPager can remove them from the
         * fragment manager.
         */
        final List<Fragment> pages = new ArrayList<>();

        public MyPagerAdapter(FragmentManager fManager) {
            super(fManager);
            fragmentManager = fManager;
        }

        @Override
        public int getCount() {
            return activeCategory != null && activeCategory.getChilds() != null ?
                    activeCategory.getChilds().size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment for the child at position and records it both in
            // pages and in activeFragment.
            activeFragment = TabbedFragment.newInstance();
            activeFragment.setCategory(activeCategory.getChilds().get(position));
            pages.add(activeFragment);

            return activeFragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE marks every existing page as changed, so each notifyDataSetChanged
            // drops all pages and rebuilds them.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return activeCategory.getChilds() == null ? "" : activeCategory.getChilds().get(position).getName();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {

        // Each case only confirms a grant with a snackbar. A denial, or an empty result as
        // delivered when the request is interrupted, shows nothing, and nothing is retried.
        switch (requestCode) {
            case PERMISSION_REQUEST_READ_PHONE_STATE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showSnackBar("Read Phone State permission granted");

                }

            }
                break;
            case PERMISSION_REQUEST_READ_PHONE_MEMORY: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showSnackBar("Read Phone Memory Permission granted");

                }

            }break;
            case PERMISSION_REQUEST_CALL_PHONE: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    showSnackBar("Call Permission granted");

                }

            }break;
        }
    }

    /**
     * Does nothing when the permission is already granted. If the system asks for a rationale, the
     * request waits until the user accepts the snackbar showing message; otherwise it is made at
     * once. The result arrives in onRequestPermissionsResult under code.
     */
    public void requestPermision(final String permission, final int code, String message) {
        if (ContextCompat.checkSelfPermission(this,
                permission)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {

                // Show the explanation first; the permission is requested once the user confirms.
                showSnackBar(message, "YES", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(Barbaraawi.this,
                                new String[]{permission},
                                code
                        );
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        code
                );
            }
        }
    }

    public void showSnackBar(String message) {
        // Snackbars are made from the main progress bar view, from which Snackbar looks up a
        // parent to show in, so that view must be in the layout.
        Snackbar.make(findViewById(R.id.main_progressBar), message, Snackbar.LENGTH_LONG).show();
    }

    public void showSnackBarLong(String message) {
        // Uses a fixed duration of 2000 ms instead of one of the LENGTH_ constants.
        Snackbar.make(findViewById(R.id.main_progressBar), message, 2000).show();
    }

    public void showSnackBar(String message, String action, View.OnClickListener listener) {
        Snackbar.make(findViewById(R.id.main_progressBar), message, Snackbar.LENGTH_LONG)
                .setAction(action, listener)
                .setActionTextColor(getResources().getColor(R.color.colorPrimaryDark))
                .show();
    }

    public void showProgress(int progress) {
        // Ignored after onDestroy. Each state sets only the views it lists. FAILED and NONET, for
        // example, leave the pager and kivuli as the previous state left them, so after LOADING
        // the pager stays hidden.
        if (isDestroyed) {
            return;
        }

        switch (progress) {
            case PROGRESS_LOADING:
                vpPager.setVisibility(View.GONE);
                mainProgress.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                cloud.setVisibility(View.GONE);
                kivuli.setVisibility(View.VISIBLE);
                break;
            case PROGRESS_FINISHED:
                vpPager.setVisibility(View.VISIBLE);
                kivuli.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                cloud.setVisibility(View.GONE);
                mainProgress.setVisibility(View.GONE);
                break;
            case PROGRESS_FAILED:
                errorView.setText("Tap to reload ...");
                errorView.setVisibility(View.VISIBLE);
                cloud.setImageResource(R.drawable.ic_cloud);
                cloud.setVisibility(View.VISIBLE);
                mainProgress.setVisibility(View.GONE);
                break;
            case PROGRESS_NOTHING:
                errorView.setText("Nothing here");
                errorView.setVisibility(View.VISIBLE);
                cloud.setImageResource(R.drawable.ic_no_data);
                cloud.setVisibility(View.VISIBLE);
                vpPager.setVisibility(View.GONE);
                mainProgress.setVisibility(View.GONE);
                kivuli.setVisibility(View.VISIBLE);
                break;
            case PROGRESS_NONET:
                errorView.setText("No internet");
                errorView.setVisibility(View.VISIBLE);
                cloud.setImageResource(R.drawable.ic_cloud_off);
                cloud.setVisibility(View.VISIBLE);
                mainProgress.setVisibility(View.GONE);
                break;
        }
    }
}
