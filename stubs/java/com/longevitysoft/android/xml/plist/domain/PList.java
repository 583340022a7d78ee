// Stand-in for android-plist-parser (com.longevitysoft): not served by any registry here; the parsing is handed on to dd-plist.
package com.longevitysoft.android.xml.plist.domain;

public class PList {
    private final PListObject rootElement;

    public PList(PListObject rootElement) {
        this.rootElement = rootElement;
    }

    public PListObject getRootElement() {
        return rootElement;
    }
}
