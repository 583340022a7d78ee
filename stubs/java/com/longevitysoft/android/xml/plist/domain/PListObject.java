// Stand-in for android-plist-parser (com.longevitysoft): not served by any registry here; the parsing is handed on to dd-plist.
package com.longevitysoft.android.xml.plist.domain;

/**
 * A value of a property list. Unlike the real library, every object answers getValue(), as the
 * app's code expects: a text value gives its text, a dict or array gives null.
 */
public abstract class PListObject {
    public java.lang.String getValue() {
        return null;
    }
}
