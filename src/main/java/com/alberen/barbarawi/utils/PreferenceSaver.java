package com.alberen.barbarawi.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceSaver {

    SharedPreferences prefs;
    Context context;

    public PreferenceSaver(Context context) {
        super();
        this.context = context;
        // The file is named after the package, so it is separate from the DarAlHadeethSettings
        // file used in DarUtils.
        this.prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    //store/save data in preferences
    public void saveData(String key, String data) {
        // apply() writes to disk asynchronously, but a getData call made afterwards already sees
        // the new value in memory.
        prefs.edit().putString(key, data).apply();
    }
    //get/retrieve data from preferences using key
    public String getData(String key, String def) {
        return prefs.getString(key, def);
    }
    //store/save int data in preferences
    public void saveInt(String key, int data) {
        prefs.edit().putInt(key, data).apply();
    }
    //get/retrieve int data from preferences using key
    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }
    //clear or delete all data in preferences
    public void clearAll() {
        // Removes every key in this package-named file only; other preference files are left
        // unchanged.
        prefs.edit().clear().apply();
    }

}
