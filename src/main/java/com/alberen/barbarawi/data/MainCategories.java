/*
 * Holds a fixed, lazily built list of nine top-level audio categories that is shared across the
 * app and handed out by position.
 */
package com.alberen.barbarawi.data;

import java.util.ArrayList;

public class MainCategories {
    /**
     * Stays null until the first getCategory call fills it. Because it is static, every caller
     * gets the same category instances.
     */
    static ArrayList<WPAudioCategory> categories;


    /**
     * Builds the list on first use, then returns the entry at index, or null when index is at or
     * past the end; with nine entries, index 9 gives null.
     */
    public static WPAudioCategory getCategory(int index){

        if(categories == null){
            setCategories();
        }

        return index < categories.size()?categories.get(index):null;
    }


    /**
     * Insertion order fixes each category's index. Radio and Book differ from the rest by passing
     * -1 as the numeric argument.
     */
    private static void setCategories() {

        categories = new ArrayList<>();
        WPAudioCategory quraan = new WPAudioCategory("Quraan", 54, true);
        categories.add(quraan);

        WPAudioCategory tafsiir = new WPAudioCategory("Tafsiir", 49, true);
        categories.add(tafsiir);

        WPAudioCategory duruus = new WPAudioCategory("Duruus", 44, true);
        categories.add(duruus);

        WPAudioCategory muxaadaro = new WPAudioCategory("Muxaadaro", 70, true);
        categories.add(muxaadaro);

        WPAudioCategory khudbado = new WPAudioCategory("Khudbado", 71, true);
        categories.add(khudbado);

        WPAudioCategory dowrooyin = new WPAudioCategory("Dowrooyin", 65, true);
        categories.add(dowrooyin);

        WPAudioCategory fataawa = new WPAudioCategory("Fataawa", 53, true);
        categories.add(fataawa);

        WPAudioCategory radio = new WPAudioCategory("Radio", -1, true);
        categories.add(radio);

        WPAudioCategory book = new WPAudioCategory("Book", -1, true);
        categories.add(book);
    }



}
