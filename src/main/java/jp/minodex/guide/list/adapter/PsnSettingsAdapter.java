/*
 * Binds an array of Setting objects into a one-section list whose rows show each setting's name
 * and a delete button. The array is copied into the inherited dataSource as one pair keyed by the
 * string "null", and the pinned header is made fully transparent, so no section heading is
 * visible. A delete tap is passed back to the owning fragment, which must be a
 * PreferencePsnSettingsFragment, along with the setting's area id.
 */
package jp.minodex.guide.list.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.json.psn.Setting;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.PreferencePsnSettingsFragment;

public class PsnSettingsAdapter extends CoreAdapter {
    private Setting[] settings;
    private Boolean isOnline;

    /**
     * コンストラクタ
     * @param fragment
     */
    public PsnSettingsAdapter(Fragment fragment) {
        super(fragment);
    }

    /**
     * コンストラクタ
     * @param fragment
     * @param settings
     * @param isOnline
     */
    public PsnSettingsAdapter(Fragment fragment, Setting[] settings, Boolean isOnline)
    {
        this(fragment);
        this.settings = settings;
        this.isOnline = isOnline;
        this.generateDataSource();
    }

    /**
     * Only replaces the array; rows keep showing the old settings until reloadData rebuilds
     * dataSource and notifies the list.
     */
    public void setSettings(Setting[] settings)
    {
        this.settings = settings;
    }

    public void reloadData()
    {
        this.generateDataSource();
        this.notifyDataSetChanged();
    }

    /**
     * Rebuilds from scratch on each call, so dataSource always holds exactly one section; an empty
     * array yields one section with no rows.
     */
    private void generateDataSource() {
        this.dataSource.clear();

        // データソースの生成
        List models = new ArrayList<>();
        for (Setting setting : settings)
        {
            models.add(setting);
        }
        Pair pair = new Pair<>("null", models);
        this.dataSource.add(pair);
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        TextView textView = (TextView)header;
        // Color 0 is ARGB 0x00000000, fully transparent, which hides both the header background
        // and its text.
        textView.setBackgroundColor(0);
        textView.setTextColor(0);
    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent)
    {
        // データソースから設定を取得
        final Setting item = (Setting) getItem(position);

        // 該当セルへの参照を取得する（なければ作る）
        if (convertView == null)
        {
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_psn_settings, null);
        }

        // Runs on every bind, because a recycled convertView may still carry an earlier row's
        // state.
        this.initializeCell(convertView);

        if (item != null)
        {
            View contentView = convertView.findViewById(R.id.content_view);

            // タイトル
            TextView titleView = (TextView) contentView.findViewById(android.support.v4.R.id.title);
            titleView.setText(item.getName());

            // 削除ボタン
            Button button = (Button) contentView.findViewById(R.id.deleteButton);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each bind installs a fresh listener that captures the final item, so a
                    // recycled cell's button deletes the setting from its latest bind.
                    PreferencePsnSettingsFragment fragment = (PreferencePsnSettingsFragment) PsnSettingsAdapter.this.fragment;
                    fragment.delete(item.getArea_id());
                }
            });
            // Set on every bind, so a recycled button always follows the adapter's current
            // isOnline value.
            button.setEnabled(this.isOnline);
        }

        convertView.setTag(position);

        return convertView;
    }

    /**
     * セルの初期化
     * @param cell
     */
    private void initializeCell(View cell) {
        View contentView = cell.findViewById(R.id.content_view);
        contentView.setBackgroundColor(this.fragment.getResources().getColor(R.color.white));
    }
}
