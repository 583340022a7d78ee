// Stand-in for android-plist-parser (com.longevitysoft): not served by any registry here; the parsing is handed on to dd-plist.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.InputStream;
import java.util.Map;

/** Reads a property list with dd-plist and gives it to the handler as PList objects. */
public class PListXMLParser {
    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    public void parse(InputStream in) throws Exception {
        handler.setPlist(new PList(convert(PropertyListParser.parse(in))));
    }

    /** Dictionaries and arrays keep their shape; every other value is kept as its text. */
    private static PListObject convert(NSObject object) {
        if (object instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                dict.putConfig(entry.getKey(), convert(entry.getValue()));
            }
            return dict;
        }
        if (object instanceof NSArray) {
            Array array = new Array();
            for (NSObject element : ((NSArray) object).getArray()) {
                array.add(convert(element));
            }
            return array;
        }
        return new com.longevitysoft.android.xml.plist.domain.String(object.toString());
    }
}
