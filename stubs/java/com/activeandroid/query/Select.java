// Stand-in for ActiveAndroid (a small ORM on Android's SQLite): the library is not served by any registry here, so a small working one takes its place.
package com.activeandroid.query;

import com.activeandroid.Model;

/** SELECT * over one model's table. */
public final class Select {
    public From from(Class<? extends Model> table) {
        return new From(table);
    }
}
