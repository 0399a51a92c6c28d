/*
 * Holds the process-wide application object and runs audio downloads on behalf of the current
 * activity. onCreate stores the instance in a static field and initialises FileDownloader and the
 * preference helper. The activity then registers itself through setActivity, so that download and
 * reportException can show their snackbars on it. download picks a target file under the app's
 * external files directory and starts a FileDownloader task. The task's listener updates the
 * WPAudio's status and progress and refreshes the given fragment's list. Failures are either shown
 * with a retry action or passed to reportException, which offers to send the stack trace by mail.
 */
package com.alberen.barbarawi;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.alberen.barbarawi.data.Downloadable;
import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.fragment.TabbedFragment;
import com.alberen.barbarawi.utils.PreferenceSaver;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class AppMain extends Application {

    /**
     * Set in onCreate, which Android runs before any activity is created, so getInstance returns
     * null only before that point.
     */
    static AppMain object;
    /**
     * Registered by the activity in its own onCreate and replaced whenever a new activity instance
     * registers; the download listener and reportException show their snackbars on it.
     */
    Barbaraawi activity;
    PreferenceSaver pref;

    @Override
    public void onCreate() {
        super.onCreate();

        object = this;

        // Must run before download calls FileDownloader.getImpl().
        FileDownloader.init(this);

        pref = new PreferenceSaver(this);
    }

    public static AppMain getInstance() {
        return object;
    }

    public void setActivity(Barbaraawi activity) {
        this.activity = activity;

    }

    public Barbaraawi getActivity() {
        return activity;
    }

    public PreferenceSaver getPref() {
        return pref;
    }

    /**
     * Only WPAudio items can be downloaded: the cast throws ClassCastException for any other
     * Downloadable, and the last catch passes it to reportException. fragment may be null, in
     * which case no list is refreshed.
     */
    public void download(final Downloadable down, final TabbedFragment fragment) {
        try {

            final WPAudio downloadable = (WPAudio) down;

            String url = downloadable.getFileURL();
            Uri downloadURI = Uri.parse(url);

            String localDir = "audios";
            // The file is named after the URL's last path segment. A URL ending in /talk.mp3 is
            // saved as audios/talk.mp3 under the app's external files directory, so two URLs with
            // the same last segment share one file.
            String folder = getExternalFilesDir(null).getAbsolutePath() + File.separator + localDir;
            File dir = new File(folder);
            final File file = new File(dir, downloadURI.getLastPathSegment());

            final String path = file.getAbsolutePath();

            FileDownloadListener listener = new FileDownloadListener() {
                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                }

                @Override
                protected void started(final BaseDownloadTask task) {
                    // A new transfer resets progress to 0 and persists the DOWNLOADING status
                    // before the fragment redraws the item.
                    downloadable.setStatus(Downloadable.DOWNLOADING);
                    downloadable.saveData();
                    downloadable.setDownload(0);
                    if (fragment != null) {
                        fragment.updateAudioAdapter();
                    }
                    // The Cancel action stops the task and stores NOT_AVAILABLE, so the item can
                    // be downloaded again.
                    activity.showSnackBar("Downloading: " + downloadable.getFileTitle(), "Cancel", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            task.cancel();
                            downloadable.setStatus(Downloadable.NOT_AVAILABLE);
                            downloadable.saveData();

                            if (activity != null) {
                                activity.runOnUiThread(new Thread() {
                                    @Override
                                    public void run() {
                                        super.run();
                                    }

                                });
                            }
                        }
                    });
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // computed in long so large files do not overflow; with no length from the
                    // server (0, or -1 when chunked) the bar stays at 0
                    int percent = totalBytes > 0 ? (int) ((100L * soFarBytes) / totalBytes) : 0;
                    downloadable.setDownload(percent);
                    if (fragment != null) {
                        fragment.updateAudioAdapter();
                    }

                }

                @Override
                protected void blockComplete(BaseDownloadTask task) {
                    // Only a snackbar is shown here; the final status and file path are recorded
                    // in completed.
                    activity.showSnackBar("DWN: blocked");
                }

                @Override
                protected void retry(final BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
                    // Rather than letting the task retry, it is cancelled and the item is marked
                    // as failed. The snackbar action starts a fresh call to download with the same
                    // item and fragment.
                    task.cancel();
                    downloadable.setStatus(Downloadable.NOT_AVAILABLE);
                    downloadable.saveData();
                    downloadable.setDownload(-1);
                    if (fragment != null) {
                        fragment.updateAudioAdapter();
                    }
                    activity.showSnackBar("Failed to download. Retry?", "YED", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download(downloadable, fragment);
                        }
                    });
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    // The item becomes AVAILABLE only here, and the absolute path computed above
                    // is stored on it.
                    downloadable.setStatus(Downloadable.AVAILABLE);
                    downloadable.setFilePath(path);
                    downloadable.saveData();

                    // -1 is set once a transfer has ended, failed, paused or been cancelled on
                    // retry; 0 to 100 is set while it runs.
                    downloadable.setDownload(-1);

                    if (fragment != null) {
                        fragment.updateAudioAdapter();
                    }
                    activity.showSnackBar("Finished to download the Audio");
                }

                @Override
                protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // Only the progress is cleared; the stored status is left as started saved it.
                    activity.showSnackBar("DWN: paused");
                    downloadable.setDownload(-1);
                    if (fragment != null) {
                        fragment.updateAudioAdapter();
                    }
                }

                @Override
                protected void error(final BaseDownloadTask task, Throwable e) {
                    // Marks the item NOT_AVAILABLE, logs the error and offers a retry that calls
                    // download again with the same item and fragment.
                    downloadable.setStatus(Downloadable.NOT_AVAILABLE);
                    downloadable.saveData();
                    downloadable.setDownload(-1);
                    if (fragment != null) {
                        fragment.updateAudioAdapter();
                    }

                    // Log.e rejects a null message, so an error with no message text is logged as
                    // "null".
                    Log.e("ContentValues", String.valueOf(e.getMessage()));
                    activity.showSnackBar("Failed to download. Retry?", "YES", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            download(downloadable, fragment);
                        }
                    }
                    );

                }

                @Override
                protected void warn(BaseDownloadTask task) {
                }
            };

            // Nothing is transferred before this call; the listener built above stays attached to
            // the task for its whole life.
            FileDownloader.getImpl().create(url).setPath(path).setListener(listener).start();
        }catch (SecurityException se){
            // From Android 6.0 on, a SecurityException thrown above leads to a runtime request for
            // the storage write permission under PERMISSION_REQUEST_READ_PHONE_MEMORY. The
            // download is not restarted after a grant, so the user has to start it again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermision(Manifest.permission.WRITE_EXTERNAL_STORAGE, Barbaraawi.PERMISSION_REQUEST_READ_PHONE_MEMORY, "Kalima App is pleased to request a permission to read your storage");
            }else{
                AppMain.getInstance().reportException(se);
            }
        } catch (Exception e) {
            AppMain.getInstance().reportException(e);
        }
    }

    /**
     * The stack trace and message are captured now so the click listener can use them later. If no
     * activity is registered, nothing is shown and the exception is dropped.
     */
    public void reportException(final Exception e){
        final StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        final String stacktrace = errors.toString();
        final String message = e.getMessage();

        if(activity!=null) {
            activity.showSnackBar("Unexpected event has occured, report the problem to the developer?", "YES", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {

                        // The mail is built only when the user accepts the snackbar action; the
                        // recipient, a subject carrying the exception message and a body holding
                        // the full stack trace go in as extras.
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                        email.putExtra(Intent.EXTRA_SUBJECT, "Exception: " + message);
                        email.putExtra(Intent.EXTRA_TEXT, stacktrace);

                        //need this to prompts email client only
                        email.setType("message/rfc822");

                        // createChooser lets the user pick the sending app; if starting it fails,
                        // the exception is swallowed so that reporting does not raise a new error.
                        activity.startActivity(Intent.createChooser(email, "send via"));
                    } catch (Exception ex) {
                    }
                }
            });
        }
    }
}
