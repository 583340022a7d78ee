/*
 * Turns one Person record into a single list of caption and value rows and displays it. setPerson
 * stores the person and calls reloadData, which rebuilds dataSource through generateDataSource and
 * notifies the list. The first row is a TITLE row with the name and author, followed by a NORMAL
 * row for each non-empty field and a MAP row when a last known location exists. getAmazingView
 * resets every cell to default styling, then restyles it by row type, using the profile bitmap
 * passed to the constructor on the title row. Tapping the MAP row pushes a SafetyMapFragment that
 * receives the person.
 */
package jp.minodex.guide.list.adapter;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.SafetyMapFragment;
import jp.minodex.guide.list.item.SafetyReadItem;

public class SafetyReadAdapter extends CoreAdapter {

    // バインドするパーソンデータ
    private Person person;

    // バインドするプロフィール写真のビットマップ
    private Bitmap profileImage;

    /**
     * コンストラクタ
     * @param fragment
     */
    public SafetyReadAdapter(Fragment fragment)
    {
        // Without a bitmap, the title row falls back to the no-photo drawable.
        super(fragment);
    }

    public SafetyReadAdapter(Fragment fragment, Bitmap profileImage)
    {
        super(fragment);
        this.profileImage = profileImage;
    }

    /**
     * リロードデータ
     */
    public void reloadData()
    {
        // データソースの更新
        this.generateDataSource();

        // 表示の更新
        this.notifyDataSetChanged();
    }

    /**
     * データソースの生成
     */
    private void generateDataSource()
    {
        // データソースのクリア
        this.dataSource.clear();

        // 対象データがない場合は早期リターン
        if (this.person == null)
        {
            // With no person, the list is emptied and no section is added at all.
            return;
        }

        // データソースの生成
        List models = new ArrayList<>();

        // 氏名と読み
        String name = person.getFullName();
        // The Person getters are used with length() throughout, so they must return non-null
        // strings; an empty string means the field is absent.
        if (person.getAlternateNames().length() > 0)
        {
            // When alternate names exist, the title shows them alongside the full name through the
            // template; they also get their own row below.
            name = String.format(this.fragment.getString(R.string.safety_result_name_template), person.getFullName(), person.getAlternateNames());
        }

        String autherName = person.getAuthorName();
        SafetyReadItem item = new SafetyReadItem();
        item.setCaption(name);
        // The title row is always added, even when the name is empty, and carries the author line
        // as its value.
        item.setValue(String.format(this.fragment.getString(R.string.safety_read_auther_name_template), autherName));
        item.setType(SafetyReadItem.ItemType.TITLE);
        models.add(item);
        // 登録日時
        if (person.getEntryDate().length() > 0)
        {
            SafetyReadItem item1 = new SafetyReadItem();
            item1.setCaption(this.fragment.getString(R.string.safety_read_caption_entry_date));
            // The raw entry date is reformatted by AppUtil.parseEntryDate before display.
            item1.setValue(AppUtil.parseEntryDate(person.getEntryDate()));
            item1.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item1);
        }

        // 別名
        if (person.getAlternateNames().length() > 0)
        {
            SafetyReadItem item2 = new SafetyReadItem();
            item2.setCaption(this.fragment.getString(R.string.safety_read_caption_alternate_names));
            item2.setValue(person.getAlternateNames());
            item2.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item2);
        }

        // 性別
        if (person.getSex().length() > 0) {
            String gender = this.fragment.getString(R.string.safety_read_gender_male);

            // Only the exact string "female" selects the female label; every other non-empty value
            // is shown with the male label.
            if (person.getSex().equals("female")) {
                gender = this.fragment.getString(R.string.safety_read_gender_female);
            }

            SafetyReadItem item3 = new SafetyReadItem();
            item3.setCaption(this.fragment.getString(R.string.safety_read_caption_gender));
            item3.setValue(gender);
            item3.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item3);
        }

        // 年齢
        if (person.getAge().length() > 0)
        {
            SafetyReadItem item4 = new SafetyReadItem();
            item4.setCaption(this.fragment.getString(R.string.safety_read_caption_age));
            item4.setValue(person.getAge());
            item4.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item4);
        }

        // 生年月日
        if (person.getDateOfBirth().length() > 0)
        {
            SafetyReadItem item5 = new SafetyReadItem();
            item5.setCaption(this.fragment.getString(R.string.safety_read_caption_date_of_birth));
            item5.setValue(person.getDateOfBirth());
            item5.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item5);
        }

        // 安否情報
        if (person.getDescription().length() > 0)
        {
            SafetyReadItem item6 = new SafetyReadItem();
            item6.setCaption(this.fragment.getString(R.string.safety_read_caption_state));
            item6.setValue(person.getDescription());
            item6.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item6);
        }

        // 最後の居場所
        if (person.getLastKnownLocation() != null)
        {
            LatLng location = person.getLastKnownLocation();
            SafetyReadItem item7 = new SafetyReadItem();
            item7.setCaption(this.fragment.getString(R.string.safety_read_caption_last_known_location));
            // Locale.US fixes the decimal point regardless of the device locale; with the six
            // decimals of %f, 35.5 and 139.25 become "35.500000,139.250000".
            item7.setValue(String.format(Locale.US, "%f,%f", location.latitude, location.longitude));
            // MAP is the only row type that selectedAtPosition responds to.
            item7.setType(SafetyReadItem.ItemType.MAP);
            models.add(item7);
        }

        // 伝言
        if (person.getMessage().length() > 0)
        {
            SafetyReadItem item8 = new SafetyReadItem();
            item8.setCaption(this.fragment.getString(R.string.safety_read_caption_message));
            item8.setValue(person.getMessage());
            item8.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item8);
        }

        // 住所
        String address;
        // A non-empty postal code selects the template that also takes the code; state, city and
        // street are passed in the same order in both branches.
        if (person.getHomePostalCode().length() > 0)
        {
            address = String.format(this.fragment.getString(R.string.safety_read_address_template_with_zip),
                    person.getHomePostalCode(),
                    (person.getHomeState().length() > 0) ? person.getHomeState() : "",
                    (person.getHomeCity().length() > 0) ? person.getHomeCity() : "",
                    (person.getHomeStreet().length() > 0)  ? person.getHomeStreet() : "");
        }
        else
        {
            address = String.format(this.fragment.getString(R.string.safety_read_address_template),
                    (person.getHomeState().length() > 0) ? person.getHomeState() : "",
                    (person.getHomeCity().length() > 0) ? person.getHomeCity() : "",
                    (person.getHomeStreet().length() > 0)  ? person.getHomeStreet() : "");
        }
        // The row is added whenever the formatted text is non-empty, which also depends on the
        // template's own text.
        if (address.length() > 0)
        {
            SafetyReadItem item9  = new SafetyReadItem();
            item9.setCaption(this.fragment.getString(R.string.safety_read_caption_address));
            item9.setValue(address);
            item9.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item9);
        }

        // 近隣のランドマーク
        if (person.getHomeNeighborhood().length() > 0)
        {
            SafetyReadItem item10 = new SafetyReadItem();
            item10.setCaption(this.fragment.getString(R.string.safety_read_caption_home_neighborhood));
            item10.setValue(person.getHomeNeighborhood());
            item10.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item10);
        }

        // 国
        if (person.getHomeCountry().length() > 0)
        {
            SafetyReadItem item11 = new SafetyReadItem();
            item11.setCaption(this.fragment.getString(R.string.safety_read_caption_home_country));
            item11.setValue(person.getHomeCountry());
            item11.setType(SafetyReadItem.ItemType.NORMAL);
            models.add(item11);
        }

        // One section under the "null" key, the same marker that RegionalInfoAdapter's header code
        // treats as having no title.
        Pair pair = new Pair<>("null", models);
        this.dataSource.add(pair);
    }

    /**
     * パーソンをセット
     * @param person
     */
    public void setPerson(Person person)
    {
        // Setting the person is enough to refresh the list; callers need no separate reloadData
        // call.
        this.person = person;

        // データソースと表示のリロード
        this.reloadData();
    }

    /**
     * セル取得
     * @param position
     * @param convertView
     * @param parent
     * @return View
     */
    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {

        // データソースから設定を取得
        SafetyReadItem item = (SafetyReadItem) getItem(position);

        // 該当セルへの参照を取得する（なければ作る）
        if (convertView == null)
        {
            convertView = this.fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_blue, null);
        }

        // Everything from here to the type check restores defaults, because a recycled convertView
        // may still carry a TITLE row's larger black title, resized image or hidden indicator.
        View contentView = convertView.findViewById(R.id.content_view);
        contentView.setBackgroundResource(R.drawable.table_cell_view);

        // タイトルとイメージ
        TextView titleView = (TextView)convertView.findViewById(android.support.v4.R.id.title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(12);
        titleView.setTextColor(this.fragment.getResources().getColor(R.color.blue));
        titleView.setGravity(Gravity.LEFT);
        titleView.setVisibility(View.VISIBLE);

        TextView descriptionView = (TextView)convertView.findViewById(R.id.description);
        descriptionView.setTypeface(Typeface.DEFAULT);
        descriptionView.setTextSize(14);
        descriptionView.setGravity(Gravity.LEFT);
        descriptionView.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView)contentView.findViewById(R.id.image);
        imageView.setVisibility(View.VISIBLE);

        ImageView accessoryView = (ImageView)convertView.findViewById(R.id.accessory_disclosure_indicator);
        accessoryView.setVisibility(View.VISIBLE);

        if(item != null)
        {
            // TITLE and NORMAL rows get a white background and lose the disclosure indicator,
            // since tapping them does nothing, while MAP rows keep the defaults set above.
            if (item.getType() == SafetyReadItem.ItemType.TITLE) {
                // 全体のビューをリセット
                contentView.setBackgroundColor(this.fragment.getResources().getColor(R.color.white));


                // タイトル部分のリセット
                titleView.setTypeface(Typeface.DEFAULT_BOLD);
                // Title row: a 16-size black name with the author line in gray below and the
                // profile image beside it.
                titleView.setTextSize(16);
                titleView.setTextColor(this.fragment.getResources().getColor(R.color.black));
                titleView.setText(item.getCaption());


                // ディスクリプション部分のリセット
                descriptionView.setTypeface(Typeface.DEFAULT);
                descriptionView.setTextColor(this.fragment.getResources().getColor(R.color.middle_gray));
                descriptionView.setText(item.getValue());

                // イメージ部分のリセット
                if (this.profileImage == null) {
                    imageView.setImageResource(R.drawable.safety_result_no_photo);
                } else {
                    imageView.setImageBitmap(this.profileImage);
                }
                // The 96 is in density-independent units converted to pixels; for example, density
                // 2.0 gives 192 by 192 pixels.
                imageView.getLayoutParams().width = (int)(96 * this.fragment.getResources().getDisplayMetrics().density);
                imageView.getLayoutParams().height = (int)(96 * this.fragment.getResources().getDisplayMetrics().density);

                // アクセッサリービュー部分のリセット
                accessoryView.setVisibility(View.GONE);
            } else if (item.getType() == SafetyReadItem.ItemType.NORMAL) {
                // 全体のビューをリセット
                contentView.setBackgroundColor(this.fragment.getResources().getColor(R.color.white));


                // タイトル部分のリセット
                titleView.setText(item.getCaption());


                // ディスクリプション部分のリセット
                descriptionView.setText(item.getValue());

                // イメージ部分のリセット
                imageView.setVisibility(View.GONE);

                // アクセッサリービュー部分のリセット
                accessoryView.setVisibility(View.GONE);
            } else if (item.getType() == SafetyReadItem.ItemType.MAP){
                // タイトルとディスクリプション設定
                titleView.setText(item.getCaption());
                // MAP rows keep the default drawable background, blue caption and visible
                // disclosure indicator, which mark them as the row that opens the map.
                descriptionView.setText(item.getValue());

                // イメージビュー非表示
                imageView.setVisibility(View.GONE);
            }
        }


        // セルクリック時の処理登録
        convertView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The tag is set on every bind below, so a recycled view reports its current
                // position.
                int position = (Integer)v.getTag();
                selectedAtPosition(position);
            }
        });

        convertView.setTag(position);

        return convertView;
    }

    /**
     * 指定インデックスのセルが選択された時に動く処理
     * @param position
     */
    private void selectedAtPosition(int position)
    {
        // Only MAP rows respond; taps on every other type do nothing.
        SafetyReadItem item = (SafetyReadItem)getItem(position);

        // マップの場合
        if (item.getType() == SafetyReadItem.ItemType.MAP)
        {
            Bundle args = new Bundle();

            // The map screen receives the person only when it has a location; otherwise its
            // arguments are empty.
            if (this.person.getLastKnownLocation() != null)
            {
                args.putParcelable("person", this.person);
            }

            // Unlike RegionalInfoAdapter, the push goes through the owning fragment itself, which
            // must be a BaseContainerFragment, into its fragment_container view.
            SafetyMapFragment safetyMapFragment = new SafetyMapFragment();
            safetyMapFragment.setArguments(args);

            ((BaseContainerFragment)fragment).pushFragment(safetyMapFragment, R.id.fragment_container, true);
        }
    }
}
