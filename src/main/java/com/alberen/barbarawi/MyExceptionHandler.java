package com.alberen.barbarawi;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Logs an uncaught exception, starts the given activity anew in a new task and ends the process.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;
    private final Class<?> restart;

    public MyExceptionHandler(Activity activity, Class<?> restart) {
        this.activity = activity;
        this.restart = restart;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e("MyExceptionHandler", "Uncaught exception in " + thread.getName(), ex);
        Intent intent = new Intent(activity, restart);
        // NEW_TASK lets a start from a dying context open a task; with CLEAR_TASK the restart
        // opens on an empty stack rather than on top of the crashed activities.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // startActivity must come first, since nothing in this process runs after the kill.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
