/*
 * Carries the app's bundle, name and ver into the bid request; Gson writes these private fields
 * under their own names, so renaming one changes its JSON key.
 */
package com.dorbedor.ads.data;

/**
 * The app in a bid request.
 */
public class AppData {
    private String bundle;
    private String name;
    private String ver;

    public void setBundle(String bundle) {
        this.bundle = bundle;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
