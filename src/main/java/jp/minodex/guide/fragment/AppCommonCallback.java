package jp.minodex.guide.fragment;

/**
 * 汎用コールバック。呼び出し側が処理の完了時に execute を呼び、結果があれば object で渡す。
 */
public interface AppCommonCallback {
    void execute(Object object);
}
