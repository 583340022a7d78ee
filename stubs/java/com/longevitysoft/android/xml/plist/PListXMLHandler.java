// Stand-in for android-plist-parser (com.longevitysoft): not served by any registry here; the parsing is handed on to dd-plist.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

/** Holds the property list the parser read. */
public class PListXMLHandler {
    private PList plist;

    public PList getPlist() {
        return plist;
    }

    void setPlist(PList plist) {
        this.plist = plist;
    }
}
