package jp.minodex.guide.db;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A stored additional row (caption and value) of a place. The place column holds the Place row id.
 */
@Table(name = "Additional")
public class Additional extends Model {
    /**
     * コンストラクタ
     */
    public Additional() {
    }

    @Column(name = "title")
    public String title;

    @Column(name = "description")
    public String description;

    @Column(name = "place")
    public Place place;
}
