/*
 * ActiveAndroid model for the Geography table, pairing a url with a result string; ActiveAndroid
 * needs the empty constructor to build the rows it loads.
 */
package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Geography")
public class Geography extends Model {
    /**
     * コンストラクタ
     */
    public Geography() {
    }

    /**
     * コンストラクタ
     * @param URL
     * @param result
     */
    public Geography(String URL, String result) {
        this.URL = URL;
        this.result = result;
    }

    /**
     * Unique, so the table holds at most one row per url value.
     */
    @Column(name = "url", unique = true)
    public String URL;

    @Column(name = "result")
    public String result;
}
