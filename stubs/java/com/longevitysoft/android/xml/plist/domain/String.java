// Stand-in for android-plist-parser (com.longevitysoft): not served by any registry here; the parsing is handed on to dd-plist.
package com.longevitysoft.android.xml.plist.domain;

/** A text value (numbers, dates and booleans are kept as their text too). */
public class String extends PListObject {
    private final java.lang.String value;

    public String(java.lang.String value) {
        this.value = value;
    }

    @Override
    public java.lang.String getValue() {
        return value;
    }
}
