/*
 * Turns one Commons record into a single-section list of cells and binds each cell to its view.
 * generateDataSource builds the rows in a fixed order: one CONTENT row, then an optional LINK row,
 * then one row per attachment whose URL ends in a recognised sound or image extension.
 * getAmazingView resets every recycled cell through initializeCell and then reveals only the views
 * that the row's type needs. Image cells read bitmaps from the hosting CommonsDetailFragment's
 * map, and audio and link taps call back into that fragment, so the adapter must be created with a
 * CommonsDetailFragment.
 */
package jp.minodex.guide.list.adapter;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.minodex.core.json.commons.Attachment;
import jp.minodex.core.json.commons.Commons;
import jp.minodex.core.list.CoreAdapter;
import jp.minodex.disaster.otsu.R;
import jp.minodex.guide.fragment.CommonsDetailFragment;
import jp.minodex.guide.list.item.CommonsDetailItem;

/**
 * The commons record is set only through the two-argument constructor; with the one-argument
 * constructor, reloadData leaves the list empty.
 */
public class CommonsDetailAdapter extends CoreAdapter {
    private Commons commons;
    /**
     * Holds the title's original colour list, captured from the first bound cell, so that LINK
     * rows tinted blue can be restored when their view is recycled for another row type.
     */
    private ColorStateList defaultTitleColors;

    public CommonsDetailAdapter(Fragment fragment) {
        super(fragment);
    }

    public CommonsDetailAdapter(Fragment fragment, Commons commons) {
        this(fragment);
        this.commons = commons;
    }
    /**
     * Must run on the UI thread, because it rebuilds dataSource and then calls
     * notifyDataSetChanged.
     */
    public void reloadData() {
        generateDataSource();
        notifyDataSetChanged();
    }

    /**
     * Any exception, such as a null attachment URL making endsWith throw, is caught after
     * dataSource has been cleared, so a failed build shows an empty list rather than a partial
     * section.
     */
    private void generateDataSource() {
        dataSource.clear();
        if (commons == null) {
            return;
        }
        try {
            List<Object> rows = new ArrayList<Object>();
            {
                CommonsDetailItem item = new CommonsDetailItem();
                item.setType(CommonsDetailItem.Type.CONTENT);
                item.setSubtitle(commons.getDetail_subtitle());
                item.setBody(commons.getDetail_body());
                rows.add(item);
            }
            // An empty URL string adds no LINK row, the same as a null URL.
            if (commons.getDetail_url() != null && commons.getDetail_url().length() > 0) {
                CommonsDetailItem item = new CommonsDetailItem();
                item.setType(CommonsDetailItem.Type.LINK);
                item.setUrl(commons.getDetail_url());
                rows.add(item);
            }
            if (commons.getAttachments() != null && commons.getAttachments().size() > 0) {
                // Matching is case-sensitive and uses only the URL's ending, so "a.mp3" becomes a
                // sound row, "b.jpg" becomes an image row, and "c.PNG" or "d.pdf" stays UNKNOWN
                // and is skipped.
                for (Attachment attachment:commons.getAttachments()) {
                    CommonsDetailItem.Type type = CommonsDetailItem.Type.UNKNOWN;
                    CommonsDetailItem item = new CommonsDetailItem();
                    item.setUrl(attachment.getUrl());
                    if (attachment.getUrl().endsWith(".mp3")) {
                        type = CommonsDetailItem.Type.ATTACHMENT_SOUND;
                    }
                    if (attachment.getUrl().endsWith(".jpeg") ||
                            attachment.getUrl().endsWith(".jpg") ||
                            attachment.getUrl().endsWith(".png") ) {
                        type = CommonsDetailItem.Type.ATTACHMENT_IMAGE;
                    }
                    if (type != CommonsDetailItem.Type.UNKNOWN) {
                        item.setType(type);
                        rows.add(item);
                    }
                }
            }

            // All rows go into one section keyed by the detail title; configurePinnedHeader then
            // hides that header text.
            Pair<String, List<Object>> section = new Pair<String, List<Object>>(commons.getDetail_title(), rows);
            dataSource.add(section);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void configurePinnedHeader(View headerView, final int firstVisibleSection, int alpha) {
        // Both the background and the text are set to transparent, so the pinned header takes no
        // visible space styling but still occupies the header view.
        final TextView header = (TextView) headerView;
        headerView.setBackgroundColor(Color.TRANSPARENT);
        header.setTextColor(Color.TRANSPARENT);
    }

    @Override
    public View getAmazingView(final int sectionNumber, View convertView, ViewGroup parent) {
        // getItem is given the flat row index that CoreAdapter passes in as sectionNumber.
        final CommonsDetailItem item = (CommonsDetailItem) this.getItem(sectionNumber);

        if (convertView == null) {
            convertView = fragment.getActivity().getLayoutInflater().inflate(R.layout.table_cell_view_commons_detail, null);
        }
        // Recycled views keep whatever the previous row revealed, so everything is hidden and
        // restyled before the branches below show only the views for this row type.
        initializeCell(convertView);

        if (item != null) {
            if (item.getType() == CommonsDetailItem.Type.CONTENT) {
                {
                    TextView title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
                    title.setVisibility(View.VISIBLE);
                    title.setText(item.getSubtitle());
                }
                {
                    TextView description = (TextView) convertView.findViewById(R.id.description);
                    description.setVisibility(View.VISIBLE);
                    description.setText(item.getBody());
                }
            }

            if (item.getType() == CommonsDetailItem.Type.LINK) {
                // This background resource replaces the plain white colour that initializeCell
                // applied; initializeCell sets white again when the view is reused.
                convertView.findViewById(R.id.content_view)
                        .setBackgroundResource(R.drawable.table_cell_view);
                TextView title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
                title.setVisibility(View.VISIBLE);
                title.setTextColor(fragment.getActivity().getResources().getColor(R.color.blue));
                title.setText(item.getUrl());

                ImageView accessoryDisclosureIndicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
                accessoryDisclosureIndicator.setVisibility(View.VISIBLE);
            }

            if (item.getType() == CommonsDetailItem.Type.ATTACHMENT_IMAGE) {
                HashMap<String, Bitmap> images = ((CommonsDetailFragment)fragment).getImages();
                // The image appears only if the fragment has already stored a bitmap under this
                // exact URL; otherwise the image view stays hidden from initializeCell.
                if (images.containsKey(item.getUrl())) {
                    Bitmap bitmap = images.get(item.getUrl());
                    ImageView image = (ImageView) convertView.findViewById(R.id.image);
                    image.setImageBitmap(bitmap);
                    image.setVisibility(View.VISIBLE);
                }
            }
            if (item.getType() == CommonsDetailItem.Type.ATTACHMENT_SOUND) {
                final Uri uri = Uri.parse(item.getUrl());
                String label = fragment.getString(R.string.title_commons_audio_file);
                final Button audioButton = (Button)convertView.findViewById(R.id.audioButton);
                audioButton.setText(label);
                audioButton.setVisibility(View.VISIBLE);
                // Each tap first calls stop and then playNetMp3 on the fragment with the same
                // button and item, so repeated taps restart playback instead of layering it.
                audioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CommonsDetailFragment)fragment).stop(audioButton, item);
                        ((CommonsDetailFragment)fragment).playNetMp3(audioButton, item);
                    }
                });
            }
        }
        // The listener reads the position from the view's tag rather than capturing sectionNumber,
        // so a recycled view always acts on the row it currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedAtPosition((int) v.getTag());
            }
        });
        convertView.setTag(sectionNumber);
        return convertView;
    }
    /**
     * Only LINK rows react to a tap, opening the URL through the fragment; other row types ignore
     * the tap.
     */
    private void selectedAtPosition(int sectionNumber) {
        final CommonsDetailItem item = (CommonsDetailItem) this.getItem(sectionNumber);
        if (item != null) {
            if (item.getType() == CommonsDetailItem.Type.LINK) {
                ((CommonsDetailFragment)fragment).presentWeb(item.getUrl());
                return;
            }
        }
    }

    /**
     * Puts every optional view back into its hidden default state and restores fixed fonts, sizes
     * and gravity that other rows may have changed.
     */
    private void initializeCell(View convertView) {
        convertView.findViewById(R.id.content_view)
                .setBackgroundColor(fragment.getResources().getColor(R.color.white));

        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        image.setVisibility(View.GONE);

        TextView title = (TextView) convertView.findViewById(android.support.v4.R.id.title);
        // The first call happens before any LINK styling is applied, so the stored colours are the
        // layout's defaults.
        if (defaultTitleColors == null) {
            defaultTitleColors = title.getTextColors();
        }
        title.setTextColor(defaultTitleColors);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(16f);
        title.setGravity(Gravity.LEFT);
        title.setVisibility(View.GONE);

        TextView description = (TextView) convertView.findViewById(R.id.description);
        description.setTypeface(Typeface.DEFAULT);
        description.setTextSize(14f);
        description.setGravity(Gravity.LEFT);
        description.setVisibility(View.GONE);

        Button audioButton = (Button) convertView.findViewById(R.id.audioButton);
        audioButton.setVisibility(View.GONE);

        ImageView accessoryDisclosureIndicator = (ImageView) convertView.findViewById(R.id.accessory_disclosure_indicator);
        accessoryDisclosureIndicator.setVisibility(View.GONE);
    }
}
