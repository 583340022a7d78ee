package jp.minodex.core.json.commons;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Current state for the map buttons: the first of commons is the L-Alert evacuation order and the
 * first of jmx the JMA weather warning. Both stay empty lists when the JSON lacks them.
 */
public class LabelResponse {
    private Collection<Commons> commons = new ArrayList<Commons>();
    private Collection<Commons> jmx = new ArrayList<Commons>();

    public Collection<Commons> getCommons() {
        return commons;
    }

    public Collection<Commons> getJmx() {
        return jmx;
    }
}
