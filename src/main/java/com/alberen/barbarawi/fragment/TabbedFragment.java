/*
 * Shows one WPAudioCategory as a scrolling list of either child categories or audio items,
 * depending on whether the category has children. The first view creation fetches a page through
 * the Retrofit API. After that, the scroll listener requests further pages by raising isLoading
 * and bumping currentPage before calling the same fetch methods. The callbacks merge each page
 * into the category's own lists, ask the activity to refresh, and drive showProgress, which
 * updates the status views and mirrors their state into fields that onCreateView reapplies when
 * the view is rebuilt. setCategory must be called before onCreateView, which dereferences category
 * without a null check.
 */
package com.alberen.barbarawi.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alberen.barbarawi.AppMain;
import com.alberen.barbarawi.Barbaraawi;
import com.alberen.barbarawi.R;
import com.alberen.barbarawi.adapter.TabbedFragmentAudioAdapter;
import com.alberen.barbarawi.adapter.TabbedFragmentAdapter;
import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.data.WPAudioCategory;
import com.alberen.barbarawi.net.RetroClient;
import com.alberen.barbarawi.utils.DarUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment representing a list of Items.
 */
public class TabbedFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    public WPAudioCategory category;
    private int mColumnCount = 1;
    /**
     * Opens the tapped child category in the hosting activity. onDetach nulls this field, and
     * showProgress and refreshFragments treat null as meaning the fragment is detached and skip
     * their work.
     */
    private OnListFragmentInteractionListener mListener = new OnListFragmentInteractionListener() {
        @Override
        public void onListFragmentInteraction(WPAudioCategory item) {
            ((Barbaraawi) getActivity()).openCategory(item);
        }
    };
    /**
     * Handles taps on audio rows. A download request starts only when the network is up and passes
     * this fragment to the downloader; otherwise the audio plays, with the third argument true
     * exactly when the item has no file path.
     */
    private OnListFragmentAudioInteractionListener mAudioListener = new OnListFragmentAudioInteractionListener() {
        @Override
        public void onListFragmentInteraction(WPAudio item, boolean download) {
            if (download) {
                if (DarUtils.inNetworkAvailable(getActivity()))
                    AppMain.getInstance().download(item, TabbedFragment.this);
            } else {
                if (item.getFilePath() == null)
                    ((Barbaraawi) getActivity()).playAudio(TabbedFragment.this, item, true);
                else
                    ((Barbaraawi) getActivity()).playAudio(TabbedFragment.this, item, false);
            }
        }
    };

    /**
     * Only one of the two adapters is created, chosen by the category's getHaveChilds; the other
     * stays null.
     */
    public TabbedFragmentAdapter adapter;
    public TabbedFragmentAudioAdapter adapterAudio;
    public TextView errorView;
    public ImageView cloud;
    public ProgressBar mainProgress;
    /**
     * Status state mirrored by showProgress so that onCreateView can restore the views after they
     * are recreated. The int fields start at 0, which equals View.VISIBLE.
     */
    public int progressVisibility;
    public int imgVisibility;
    public int errorMsgVisibility;
    public String errorMsg;
    public int imgResource;
    /**
     * Set after the first load so that a rebuilt view does not fetch again and instead shows the
     * lists already held by the category.
     */
    private boolean called;

    public static TabbedFragment newInstance(int num, String head) {
        return new TabbedFragment();
    }

    public static TabbedFragment newInstance() {
        return new TabbedFragment();
    }

    public void setCategory(WPAudioCategory cat) {
        category = cat;
    }

    public static TabbedFragment newInstance(int columnCount) {
        TabbedFragment fragment = new TabbedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TabbedFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resumes paging from the category's stored last page. A category already loaded up to
        // page 3 starts at currentPage 3, so the next scroll asks for page 4. A stored 0 means
        // nothing has been loaded yet and maps to page 1.
        if (category != null) {
            if (category.getLastPage() == 0)
                currentPage = 1;
            else
                currentPage = category.getLastPage();

            if (category.getChilds() != null)
                mColumnCount = 1;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View contain = inflater.inflate(R.layout.content_list, container, false);

        mainProgress = contain.findViewById(R.id.main_progressBar);
        errorView = contain.findViewById(R.id.failed_text);
        // Reapplies the status text, image and visibilities saved by the last showProgress call,
        // since the views themselves are new on each inflation.
        errorView.setText(errorMsg);
        errorView.setVisibility(errorMsgVisibility);

        cloud = contain.findViewById(R.id.cloud);
        cloud.setImageResource(imgResource);
        cloud.setVisibility(imgVisibility);

        View reload = contain.findViewById(R.id.reload_btn);
        reload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries with isLoading false, so a successful result replaces the list instead
                // of appending to it.
                loadNextPage();
            }
        });


        // Set the adapter
        View view = contain.findViewById(R.id.list);
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            LinearLayoutManager lm = null;
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(lm = new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // The listener reads positions from lm to decide when the end of the list has been
            // reached.
            recyclerView.addOnScrollListener(new PagenationListener(lm));

            // The adapters get the category's own lists, so pages that the callbacks append in
            // place land in the same list objects the adapter shows.
            if (!category.getHaveChilds()) {
                adapterAudio = new TabbedFragmentAudioAdapter(category.getAudios(), mAudioListener);
                recyclerView.setAdapter(adapterAudio);
            } else {
                adapter = new TabbedFragmentAdapter(category.getChilds(), mListener);
                recyclerView.setAdapter(adapter);
            }

        }

        // onCreateView runs again whenever the view is recreated; this flag limits the initial
        // fetch to the first time.
        if (!called) {
            loadChilds();
            called = true;
        }

        return contain;
    }

    private void loadChilds() {

        // A nonzero last page means the category already holds loaded data, so no request is made
        // and the held list is shown as it is.
        if (category.getLastPage() == 0) {

            if (category.getHaveChilds())
                getAudioCategory(category);
            else
                getAudios(category);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Fetches currentPage for either child categories or audios. When appending, the caller sets
     * isLoading and currentPage before calling.
     */
    private void loadNextPage() {

        if (category.getHaveChilds())
            getAudioCategory(category);
        else
            getAudios(category);
    }

    public void getAudios(final WPAudioCategory main) {

        // Shown first on every call, which also hides any earlier error text that later FINISHED
        // states leave untouched.
        showProgress(Barbaraawi.PROGRESS_LOADING);
        if (DarUtils.inNetworkAvailable(getActivity())) {
            // Requests page currentPage of the audios under main's id; the callback runs once the
            // call completes.
            Call<List<WPAudio>> call = RetroClient.getInstance().getApi().getMoreAudioInfo(main.getId(), currentPage);
            call.enqueue(new Callback<List<WPAudio>>() {
                @Override
                public void onResponse(Call<List<WPAudio>> call, Response<List<WPAudio>> response) {

                    List<WPAudio> page = response.body();

                    if (page != null && !page.isEmpty()) {

                        // A scroll-triggered load appends the page to the existing list and
                        // records currentPage as the last page. A first load or a reload replaces
                        // the list and records page 1.
                        if (isLoading) {
                            List<WPAudio> audios = main.getAudios();
                            audios.addAll(page);
                            main.setLastPage(currentPage);
                        } else {
                            main.setLastPage(1);
                            main.setAudios(page);
                        }

                        showProgress(Barbaraawi.PROGRESS_FINISHED);

                        refreshFragments();
                    } else {

                        // The body is empty or null here. Outside a scroll load this shows the
                        // empty state unless main has a child list; during a scroll load it marks
                        // the last page so the listener stops requesting more.
                        if (main.getChilds() == null && !isLoading)
                            showProgress(Barbaraawi.PROGRESS_NOTHING);
                        else
                            showProgress(Barbaraawi.PROGRESS_FINISHED);

                        if (isLoading)
                            isLastPage = true;
                    }

                    // Cleared on every response so the scroll listener can fire again.
                    isLoading = false;

                    Log.e("THE-RESPONSE", main.toString());
                }

                @Override
                public void onFailure(Call<List<WPAudio>> call, Throwable t) {

                    // Keeps an already loaded list on screen instead of showing the failure
                    // message.
                    if (main.getAudios() != null)
                        showProgress(Barbaraawi.PROGRESS_FINISHED);
                    else
                        showProgress(Barbaraawi.PROGRESS_FAILED);

                    // Undoes the increment made by loadMoreItems. A failed request for page 3 sets
                    // currentPage back to 2, so the next scroll asks for page 3 again.
                    if (isLoading) {
                        currentPage--;
                        isLoading = false;
                    }
                }
            });
        } else {
            if (main.getAudios() != null)
                showProgress(Barbaraawi.PROGRESS_FINISHED);
            else
                showProgress(Barbaraawi.PROGRESS_NONET);

            // Rolls back the page increment and clears the flag so scrolling can retry the same
            // page once the network returns.
            if (isLoading) {
                currentPage--;
                isLoading = false;
            }
        }
    }

    /**
     * Same flow as getAudios, but for child categories, appending to or replacing main's child
     * list.
     */
    public void getAudioCategory(final WPAudioCategory main) {

        showProgress(Barbaraawi.PROGRESS_LOADING);

        if (DarUtils.inNetworkAvailable(getActivity())) {

            Call<List<WPAudioCategory>> call = RetroClient.getInstance().getApi().getMoreCategories(main.getId(), currentPage);
            call.enqueue(new Callback<List<WPAudioCategory>>() {
                @Override
                public void onResponse(Call<List<WPAudioCategory>> call, Response<List<WPAudioCategory>> response) {

                    List<WPAudioCategory> page = response.body();

                    if (page != null && !page.isEmpty()) {

                        if (isLoading) {
                            // Appends in place, so the adapter built on this list sees the new
                            // entries.
                            main.getChilds().addAll(page);
                            main.setLastPage(currentPage);
                        } else {
                            main.setLastPage(1);
                            main.setChilds(page);
                        }

                        showProgress(Barbaraawi.PROGRESS_FINISHED);

                        refreshFragments();
                    } else {

                        // The body is empty or null here: an existing child list stays visible,
                        // otherwise the empty state is shown.
                        if (main.getChilds() != null)
                            showProgress(Barbaraawi.PROGRESS_FINISHED);
                        else
                            showProgress(Barbaraawi.PROGRESS_NOTHING);


                        if (isLoading)
                            isLastPage = true;
                    }

                    isLoading = false;

                    Log.e("THE-RESPONSE", main.toString());
                }

                @Override
                public void onFailure(Call<List<WPAudioCategory>> call, Throwable t) {

                    if (main.getChilds() != null)
                        showProgress(Barbaraawi.PROGRESS_FINISHED);
                    else
                        showProgress(Barbaraawi.PROGRESS_FAILED);

                    if (isLoading) {
                        currentPage--;
                        isLoading = false;
                    }
                }
            });
        } else {
            if (main.getChilds() != null)
                showProgress(Barbaraawi.PROGRESS_FINISHED);
            else
                showProgress(Barbaraawi.PROGRESS_NONET);

            if (isLoading) {
                currentPage--;
                isLoading = false;
            }
        }
    }

    /**
     * Asks the activity to rebuild its fragments only while attached. Any exception from the cast
     * or the call, such as one caused by a null activity, is swallowed.
     */
    public void refreshFragments() {
        try {
            if (mListener != null) {
                ((Barbaraawi) getActivity()).refreshFragments();
            }
        } catch (Exception ignore) {

        }
    }

    public void showProgress(int progress) {

        // Does nothing after onDetach has nulled mListener.
        if (mListener != null) {

            // Each case updates the live views and copies the same values into the state fields
            // that onCreateView reapplies.
            switch (progress) {

                case Barbaraawi.PROGRESS_LOADING:
                    mainProgress.setVisibility(View.VISIBLE);
                    progressVisibility = View.VISIBLE;
                    errorView.setVisibility(View.GONE);
                    errorMsgVisibility = View.GONE;
                    cloud.setVisibility(View.GONE);
                    imgVisibility = View.GONE;
                    break;

                case Barbaraawi.PROGRESS_FAILED:

                    errorView.setText("Tap to reload ...");
                    errorMsg = "Tap to reload ...";
                    errorView.setVisibility(View.VISIBLE);
                    errorMsgVisibility = View.VISIBLE;
                    cloud.setImageResource(R.drawable.ic_cloud);
                    imgResource = R.drawable.ic_cloud;
                    cloud.setVisibility(View.VISIBLE);
                    imgVisibility = View.VISIBLE;
                    mainProgress.setVisibility(View.GONE);
                    progressVisibility = View.GONE;
                    break;

                case Barbaraawi.PROGRESS_NOTHING:

                    errorView.setText("Nothing here");
                    errorMsg = "Nothing here";
                    errorView.setVisibility(View.VISIBLE);
                    errorMsgVisibility = View.VISIBLE;
                    cloud.setImageResource(R.drawable.ic_no_data);
                    imgResource = R.drawable.ic_no_data;
                    cloud.setVisibility(View.VISIBLE);
                    imgVisibility = View.VISIBLE;
                    mainProgress.setVisibility(View.GONE);
                    break;

                // Leaves the error text as it was, because the LOADING state that starts every
                // fetch has already hidden it.
                case Barbaraawi.PROGRESS_FINISHED:
                    cloud.setVisibility(View.GONE);
                    imgVisibility = View.GONE;
                    mainProgress.setVisibility(View.GONE);
                    progressVisibility = View.GONE;
                    break;

                case Barbaraawi.PROGRESS_NONET:

                    errorView.setText("No internet");
                    errorMsg = "No internet";
                    errorView.setVisibility(View.VISIBLE);
                    errorMsgVisibility = View.VISIBLE;
                    cloud.setImageResource(R.drawable.ic_cloud_off);
                    imgResource = R.drawable.ic_cloud_off;
                    cloud.setVisibility(View.VISIBLE);
                    imgVisibility = View.VISIBLE;
                    mainProgress.setVisibility(View.GONE);
                    progressVisibility = View.GONE;
                    break;

                default:
                    break;
            }


        }
    }

    /**
     * Starts the next page load when the list has been scrolled to its last item.
     */
    class PagenationListener extends RecyclerView.OnScrollListener {

        LinearLayoutManager layoutManager;

        public PagenationListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            // Allows only one request at a time, and none once an empty page has marked the end.
            if (!isLoading() && !isLastPage()) {
                // True when the last item is on screen: with 10 items, first visible position 4
                // and 6 visible, 4 + 6 >= 10 fires. The check on firstVisibleItemPosition skips
                // the -1 returned when nothing is visible.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                        && firstVisibleItemPosition >= 0) {
                    loadMoreItems();
                }
            }
        }

        protected void loadMoreItems() {
            // Set before the fetch so its callbacks append rather than replace, and so further
            // scroll events do not start a second request.
            isLoading = true;
            currentPage += 1;
            loadNextPage();
        }

        public int getTotalPageCount() {
            return TOTAL_PAGES;
        }

        public boolean isLastPage() {
            return isLastPage;
        }

        public boolean isLoading() {
            return isLoading;
        }
    }

    /**
     * Paging state shared by the scroll listener and the fetch callbacks; currentPage is the page
     * most recently requested.
     */
    int TOTAL_PAGES = 100;
    int currentPage = 1;
    boolean isLoading = false;
    boolean isLastPage = false;

    /**
     * Redraws the audio list. Does nothing when the category shows child categories, since no
     * audio adapter exists then.
     */
    public void updateAudioAdapter() {

        if (adapterAudio != null)
            adapterAudio.notifyDataSetChanged();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(WPAudioCategory item);
    }

    /**
     * Callback for audio rows; download tells a download request apart from a play request.
     */
    public interface OnListFragmentAudioInteractionListener {
        void onListFragmentInteraction(WPAudio item, boolean download);
    }
}
