/*
 * Declares the three fetch overloads, one per listener type, that NetFragment implements.
 */
package jp.minodex.core.fragment;

public interface NetFragmentInterface {

    public void fetch(String URL, NetFragment.StringListener listener);

    public void fetch(String URL, NetFragment.BitmapListener listener);

    public void fetch(String URL, NetFragment.ByteArrayListener listener);
}
