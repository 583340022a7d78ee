/*
 * Plain holder for two collections of Commons records, with getters and setters that do no checks,
 * so either may be null until set.
 */
package jp.minodex.core.json.commons;

import java.util.Collection;

public class FeedResponse {
    private Collection<Commons> first;
    private Collection<Commons> second;

    public Collection<Commons> getFirst() {
        return first;
    }

    public void setFirst(Collection<Commons> first) {
        this.first = first;
    }

    public Collection<Commons> getSecond() {
        return second;
    }

    public void setSecond(Collection<Commons> second) {
        this.second = second;
    }
}
