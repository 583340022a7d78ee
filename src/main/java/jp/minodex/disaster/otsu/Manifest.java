/*
 * Holds two custom permission names, each prefixed with the app package, as string constants.
 */
package jp.minodex.disaster.otsu;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="jp.minodex.disaster.otsu.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="jp.minodex.disaster.otsu.permission.MAPS_RECEIVE";
  }
}
