// Stand-in for android-plist-parser (com.longevitysoft): not served by any registry here; the parsing is handed on to dd-plist.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {
    private final List<PListObject> elements = new ArrayList<PListObject>();

    public boolean add(PListObject element) {
        return elements.add(element);
    }

    public PListObject get(int index) {
        return elements.get(index);
    }

    @Override
    public Iterator<PListObject> iterator() {
        return elements.iterator();
    }
}
