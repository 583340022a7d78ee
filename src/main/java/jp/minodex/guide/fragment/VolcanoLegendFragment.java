/*
 * Builds a volcano legend screen from a plist stored in the app assets. When arguments are
 * present, onCreateView turns the "asset_url" argument into an asset path and parses it into
 * plist. setupLayout then turns the root array of blocks into note sections and rows of icons and
 * text inside the scroll view, and setupNavigation titles the bar from the first block. Without
 * arguments, or when parsing fails, plist stays null and both steps leave the inflated layout
 * unchanged apart from the right button. Image names in the plist are converted to drawable
 * resource names before lookup.
 */
package jp.minodex.guide.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.disaster.otsu.R;

import org.apache.commons.lang3.StringUtils;

public class VolcanoLegendFragment extends BaseContainerFragment {

	/**
	 * Path relative to the assets folder, as AssetManager.open expects; null until the arguments
	 * are read.
	 */
	private String assetURL;

	/**
	 * Parsed legend; null when there were no arguments or when parsing threw.
	 */
	private PList plist;

	private View view;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// NOTE:
		// もし引数でassetURLが渡されていたらassetURLに設定する
		if (getArguments() != null) {
			String localizedString = AppUtil.i18nAssetURL(getArguments().getString("asset_url"), getActivity());
			assetURL = Pattern.compile("file:///android_asset/").matcher(localizedString).replaceAll("");

			// Parsing runs before inflation so that plist is ready for setupLayout and
			// setupNavigation below.
			parsePlist();
		}

		view = inflater.inflate(R.layout.volcano_legend_fragment, null);

		// NOTE: ビューにタッチしたときにビューへフォーカスを移す
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, final MotionEvent event) {
				VolcanoLegendFragment.this.view.requestFocus();
				return false;
			}
		});

		setupLayout();
		setupNavigation();

		return view;
	}

	/**
	 * Returns a blank View when plist is null, and otherwise the scroll view with the generated
	 * content added. The scroll view from the layout file is filled in place, so the view that
	 * onCreateView returns already shows the content.
	 */
	private View setupLayout() {
		Context context = getActivity();
		if (null == plist) {
			return new View(context);
		}

		ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);

		// Each element of the root array is cast to Dict, so an element of any other kind throws
		// ClassCastException here.
		Array array = (Array) plist.getRootElement();

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(context.getResources().getColor(R.color.special_gray));

		Iterator<PListObject> blockIterator = array.iterator();

		while (blockIterator.hasNext()) {
			PListObject element = blockIterator.next();
			Dict elementDict = (Dict) element;

			PListObject configDict = elementDict.getConfiguration("type");
			String type = configDict.getValue();

			// A "note" block adds a gap plus a title and text box, and a "list" block adds a gap
			// and then one row per entry of its "items" array; blocks of other types add nothing.
			// For example, [note, list of 3] gives a gap, the note, a gap, three rows and the
			// final gap.
			if (type.equals("note")) {
				addSectionMarginToLayout(layout);
				addNoteToLayout(layout, elementDict);
			} else if (type.equals("list")) {
				addSectionMarginToLayout(layout);
				Array items = elementDict.getConfigurationArray("items");
				for (PListObject itemElement : items) {
					Dict itemDict = (Dict) itemElement;
					addRowToLayout(layout, itemDict);
				}
			}
		}

		addSectionMarginToLayout(layout);

		// ScrollView takes a single direct child, so all content goes into one vertical layout
		// that is added once.
		scrollView.addView(layout);

		return scrollView;
	}

	private void addSectionMarginToLayout(LinearLayout layout) {
		View marginView = new View(layout.getContext());
		// The minimum height is in pixels, giving an 88-pixel blank strip between sections.
		marginView.setMinimumHeight(88);
		layout.addView(marginView);
	}

	private void addNoteToLayout(LinearLayout parentLayout, Dict rowDict) {
		Context context = parentLayout.getContext();

		TextView title = new TextView(context);
		title.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The note title sits directly on the gray background, above its white description box.
		title.setText(rowDict.getConfiguration("title").getValue());
		title.setTextColor(context.getResources().getColor(R.color.black));
		title.setBackgroundColor(context.getResources().getColor(net.simonvt.numberpicker.R.color.transparent));
		parentLayout.addView(title);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setBackgroundColor(context.getResources().getColor(R.color.white));

		TextView description = new TextView(context);
		android.widget.LinearLayout.LayoutParams descriptionLayoutParams =
				new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// These margins are in pixels on all four sides.
		descriptionLayoutParams.setMargins(16, 16, 16, 16);
		descriptionLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		description.setLayoutParams(descriptionLayoutParams);
		description.setText(rowDict.getConfiguration("description").getValue());
		description.setTextColor(context.getResources().getColor(R.color.black));
		description.setBackgroundColor(context.getResources().getColor(R.color.white));

		layout.addView(description);

		parentLayout.addView(layout);
	}

	private void addRowToLayout(LinearLayout layout, Dict rowDict) {
		String type = rowDict.getConfiguration("type").getValue();

		// These are separate checks rather than else-if, but the types are distinct strings, so at
		// most one builder runs; an unknown type adds no row.
		if (type.equals("MountainTail")) {
			addMountainTailToLayout(layout, rowDict);
		}
		if (type.equals("Proviso")) {
			addProvisoToLayout(layout, rowDict);
		}
		if (type.equals("WalkOrForestRoad")) {
			addWalkOrForestRoadToLayout(layout, rowDict);
		}
		if (type.equals("EvacuationArea")) {
			addEvacuationAreaToLayout(layout, rowDict);
		}
	}

	private void addMountainTailToLayout(LinearLayout layout, Dict rowDict) {
		Context context = layout.getContext();

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

		ImageView imageView = new ImageView(context);
		android.widget.LinearLayout.LayoutParams imageLayoutParams =
				new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageLayoutParams.setMargins(16, 16, 16, 16);
		imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		imageView.setLayoutParams(imageLayoutParams);
		// getIdentifier looks up the converted name among this package's drawables and returns 0
		// when none matches.
		String imageName = sanitizePlistImageName(rowDict.getConfiguration("image").getValue());
		imageView.setImageResource(getResources().getIdentifier(imageName, "drawable", context.getPackageName()));
		linearLayout.addView(imageView);

		TextView title = new TextView(context);

		android.widget.LinearLayout.LayoutParams titleLayoutParams =
				new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleLayoutParams.setMargins(16, 16, 16, 16);
		titleLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		title.setLayoutParams(titleLayoutParams);
		title.setText(rowDict.getConfiguration("title").getValue());
		title.setTextColor(context.getResources().getColor(R.color.black));
		// setTextSize with one argument uses scaled pixels, so the title is 16sp bold.
		title.setTextSize(16);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setBackgroundColor(context.getResources().getColor(R.color.white));
		linearLayout.addView(title);

		layout.addView(linearLayout);
	}

	private void addProvisoToLayout(LinearLayout layout, Dict rowDict) {
		Context context = layout.getContext();

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

		TextView description = new TextView(context);
		android.widget.LinearLayout.LayoutParams descriptionLayoutParams =
				new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		descriptionLayoutParams.setMargins(16, 16, 16, 16);
		descriptionLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		description.setLayoutParams(descriptionLayoutParams);
		description.setText(rowDict.getConfiguration("description").getValue());
		description.setTextColor(context.getResources().getColor(R.color.black));
		description.setBackgroundColor(context.getResources().getColor(R.color.white));

		linearLayout.addView(description);

		layout.addView(linearLayout);
	}

	/**
	 * These rows look the same as MountainTail rows: an icon followed by a bold title.
	 */
	private void addWalkOrForestRoadToLayout(LinearLayout layout, Dict rowDict) {
		addMountainTailToLayout(layout, rowDict);
	}

	/**
	 * The title and description are stacked in a vertical layout to the right of the icon.
	 */
	private void addEvacuationAreaToLayout(LinearLayout layout, Dict rowDict) {
		Context context = layout.getContext();

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setBackgroundColor(context.getResources().getColor(R.color.white));

		ImageView imageView = new ImageView(context);
		android.widget.LinearLayout.LayoutParams imageLayoutParams =
				new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageLayoutParams.setMargins(16, 16, 16, 16);
		imageLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		imageView.setLayoutParams(imageLayoutParams);
		String imageName = sanitizePlistImageName(rowDict.getConfiguration("image").getValue());
		imageView.setImageResource(getResources().getIdentifier(imageName, "drawable", context.getPackageName()));
		linearLayout.addView(imageView);

		LinearLayout verticalLinearLayout = new LinearLayout(context);
		android.widget.LinearLayout.LayoutParams layoutParams =
				new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(16, 16, 16, 16);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		verticalLinearLayout.setLayoutParams(layoutParams);
		verticalLinearLayout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(context);
		title.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		title.setText(rowDict.getConfiguration("title").getValue());
		title.setTextColor(context.getResources().getColor(R.color.black));
		title.setTextSize(16);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setBackgroundColor(context.getResources().getColor(R.color.white));
		verticalLinearLayout.addView(title);

		TextView description = new TextView(context);
		description.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		description.setText(rowDict.getConfiguration("description").getValue());
		description.setTextColor(context.getResources().getColor(R.color.black));
		description.setBackgroundColor(context.getResources().getColor(R.color.white));
		verticalLinearLayout.addView(description);

		linearLayout.addView(verticalLinearLayout);

		layout.addView(linearLayout);
	}

	private void setupNavigation() {
		final LinearLayout navigationLayout = (LinearLayout) view.findViewById(R.id.navigation);

		View rightButton = (View) navigationLayout.findViewById(R.id.right_button);

		// The right button is always wired, even without a plist, so the user can still leave the
		// screen.
		TextView textView = (TextView) rightButton.findViewById(android.support.v4.R.id.title);
		textView.setText(getString(R.string.volcano_legend_navigation_right_label));
		textView.setTextColor(getResources().getColor(R.color.blue));

		// NOTE: 右ボタンタッチ
		rightButton.setOnClickListener((View v) -> {
			AppConfig.getInstance().getMainActivity().onBackPressed();
		});

		// NOTE:
		// plistがない場合は、おしまい
		if (null == plist) {
			return;
		}

		// The bar title comes from the "title" of the first block; for a note block, the same text
		// also appears as the note's heading.
		Array array = (Array) plist.getRootElement();
		Dict topDict = (Dict) array.get(0);

		View navigationTitle = (View) navigationLayout.findViewById(R.id.navigation_title);
		TextView navigationTitleTextView = (TextView) navigationTitle.findViewById(android.support.v4.R.id.title);
		navigationTitleTextView.setText(topDict.getConfiguration("title").getValue());
	}

	/**
	 * plistをパースする
	 */
	private void parsePlist() {
		PListXMLHandler handler = new PListXMLHandler();

		PListXMLParser parser = new PListXMLParser();
		parser.setHandler(handler);

		try {
			// Any failure while opening or parsing is only logged, which leaves plist null so the
			// screen falls back to an empty layout.
			parser.parse(getActivity().getAssets().open(assetURL));

			plist = ((PListXMLHandler) parser.getHandler()).getPlist();
		} catch (Exception e) {
			Log.e(AppUtil.getTag(), "Exception occured.", e);
		}
	}

	/**
	 * plistファイルで使用しているキャメルケースの画像ファイル名を、小文字とアンダースコアのリソース名に変換するメソッド
	 */
	private String sanitizePlistImageName(String plistImageName) {
		if (StringUtils.isEmpty(plistImageName)) {
			return plistImageName;
		}

		// Twice the input length covers the worst case of an underscore before every letter.
		StringBuilder builder = new StringBuilder(plistImageName.length() + plistImageName.length());
		for (int i = 0; i < plistImageName.length(); ++i) {
			char c = plistImageName.charAt(i);

			if (Character.isUpperCase(c)) {
				builder.append(builder.length() != 0 ? '_' : "");
				builder.append(Character.toLowerCase(c));
			} else {
				builder.append(Character.toLowerCase(c));
			}
		}

		String sanitizedImageName = builder.toString();

		// スラッシュを消す
		Matcher matcher = Pattern.compile("/").matcher(sanitizedImageName);
		sanitizedImageName = matcher.replaceAll("");

		// Each converted name is written to the error log.
		Log.e(AppUtil.getTag(), sanitizedImageName + "");

		return sanitizedImageName;
	}

	/**
	 * The legend comes from local assets, so a connectivity change needs no action here.
	 */
	@Override
	public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean isConnected) {
		// 何もしない
	}
}
