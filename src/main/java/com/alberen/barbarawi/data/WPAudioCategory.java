package com.alberen.barbarawi.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A section or category of the library, read by Gson from the categories endpoint: a WordPress
 * term (id, name, parent) plus whether it holds subcategories. Children, audios and the paging
 * state are filled in by the app.
 */
public class WPAudioCategory {

    private int id;
    private String name;
    private int parent;
    @SerializedName("have_childs")
    private boolean haveChilds;

    /**
     * Ignored by Gson. Null until the app sets them.
     */
    private transient List<WPAudioCategory> childs;
    private transient List<WPAudio> audios;
    /**
     * 0 until set by the app.
     */
    private transient int lastPage;

    /**
     * Used by Gson.
     */
    public WPAudioCategory() {
    }

    /**
     * parent stays 0 and childs and audios stay null.
     */
    public WPAudioCategory(String name, int id, boolean haveChilds) {
        this.name = name;
        this.id = id;
        this.haveChilds = haveChilds;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean getHaveChilds() {
        return haveChilds;
    }

    public List<WPAudioCategory> getChilds() {
        return childs;
    }

    public void setChilds(List<WPAudioCategory> childs) {
        this.childs = childs;
    }

    public List<WPAudio> getAudios() {
        return audios;
    }

    public void setAudios(List<WPAudio> audios) {
        this.audios = audios;
    }

    public int getLastPage() {
        return lastPage;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    @Override
    public String toString() {
        // Lists are printed as counts, with a null list counting as 0.
        return "WPAudioCategory{id=" + id + ", name=" + name + ", parent=" + parent
                + ", haveChilds=" + haveChilds + ", lastPage=" + lastPage
                + ", childs=" + (childs == null ? 0 : childs.size())
                + ", audios=" + (audios == null ? 0 : audios.size()) + "}";
    }
}
