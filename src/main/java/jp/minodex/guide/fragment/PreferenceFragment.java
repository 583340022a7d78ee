/*
 * Builds a settings screen by filling the rows of an inflated layout and wiring each row to a
 * picker sheet, an alert overlay or a sub-screen. setupLayout runs on every resume, again when a
 * picker comes to rest, and again after the cache is cleared, so the row texts always reread the
 * current UserDefaults values. Picker sheets and alerts are inflated on demand and added to the
 * activity's content frame. They are kept in the actionSheet and alert fields so that onPause and
 * the hide methods can remove them. Sub-screens are pushed through the parent
 * BaseContainerFragment or opened by the main activity.
 */
package jp.minodex.guide.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.fragment.CoreFragment;
import jp.minodex.core.map.TileImageStorage;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.view.CoreSegmentedControl;
import jp.minodex.disaster.otsu.R;

public class PreferenceFragment extends CoreFragment {
	/**
	 * Label for the back button, read from the "navigation_back_text" argument; shown only when
	 * shorter than six characters.
	 */
	private String navigationBackText;
	/**
	 * Position in radiuses of the chosen radius; set when the sheet opens and updated when the
	 * picker comes to rest.
	 */
	private int radiusIndex = 0;
	/**
	 * Position in limits of the chosen limit, handled the same way as radiusIndex.
	 */
	private int limitIndex = 0;
	
	/**
	 * Picker labels loaded in onCreateView. The chosen entry goes through Integer.valueOf, so each
	 * entry must be a plain integer string.
	 */
	private String[] radiuses;
	private String[] limits;
	/**
	 * Picker overlay currently on screen, or null after hideActionSheet has run.
	 */
	private View actionSheet;
	/**
	 * Alert overlay currently on screen; null means none is shown, which hideAlert checks.
	 */
	private View alert;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments are optional; without them navigationBackText stays null and the default back
		// label is used.
		if (getArguments() != null) {
			this.navigationBackText = getArguments().getString("navigation_back_text");
		}
		
		// The arrays are loaded here, before any picker can open, because both present methods
		// index into them.
		radiuses = getResources().getStringArray(R.array.radius);
		limits = getResources().getStringArray(R.array.limit);
		
		// The layout is stored in the inherited view field, which every setup method and the
		// location alert read.
		view = inflater.inflate(R.layout.preference_fragment, null);
		return view;
	}
	
	@Override 
	public void onResume() {
		super.onResume();
		// The screen is rebuilt on each resume so that values changed on other screens appear
		// here.
		setupLayout();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Open overlays are removed so they do not stay on the activity's content frame after this
		// screen leaves.
		hideActionSheet();
		hideAlert();
	}
	
	private void setupLayout() {
		setupNavigation();
		setupPreference();
	}

	
	/**
	 * Fills the shared navigation bar with the title and a back button.
	 */
	private void setupNavigation() {
		// ナビゲーションの組み立て。
		LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);
		
		View title = navigation.findViewById(R.id.navigation_title);
		navigationTitleText = getString(R.string.preference_initial_title_label);
		((TextView)title.findViewById(android.support.v4.R.id.title)).setText(navigationTitleText);
		
		View leftButton = navigation.findViewById(R.id.left_button);
		((ImageView)leftButton.findViewById(R.id.image)).setImageResource(R.drawable.navigation_back_indicator);
		
		TextView leftButtonTitle = (TextView)leftButton.findViewById(android.support.v4.R.id.title);
		// For example, a back text of "Map" (three characters) is shown as given. A null text, or
		// one of six or more characters, falls back to the default back label.
		if (navigationBackText != null && navigationBackText.length() < 6) {
			leftButtonTitle.setText(navigationBackText);
		} else {
			leftButtonTitle.setText(getString(R.string.navigation_back_button_label));
		}
		
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back is delegated to the main activity, which decides what to pop.
				AppConfig.getInstance().getMainActivity().onBackPressed();
			}
		});
	}
	
	/**
	 * Every row uses the same child ids (header, value, footer, content_view,
	 * accessory_disclosure_indicator), so each lookup is scoped to its own row view to reach the
	 * right child.
	 */
	private void setupPreference() {
		// 現在地から半径。
		LinearLayout radius = (LinearLayout)view.findViewById(R.id.pref_radius);
		// Taps are taken on the row's content_view, not on the whole row.
		LinearLayout contentView = (LinearLayout)radius.findViewById(R.id.content_view);
		((TextView)radius.findViewById(R.id.header)).setText(getString(R.string.preference_header_radius));  //半径。
		((TextView)radius.findViewById(R.id.value)).setText(String.format(getString(R.string.preference_value_radius), UserDefaults.getInstance().getRadius()));
		((TextView)radius.findViewById(R.id.footer)).setText(getString(R.string.preference_footer_radius));
		((ImageView)radius.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
		// Opens the radius picker; the stored value changes only when that picker settles.
		contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				presentRadiusActionSheet();
			}
		});
		
		// 移動手段。
		// 該当なし。
		final LinearLayout travelMode = (LinearLayout)view.findViewById(R.id.pref_travel_mode);
		LinearLayout travelModeContentView = (LinearLayout)travelMode.findViewById(R.id.content_view);
		// White background on this row's content view.
		travelModeContentView.setBackgroundColor(getResources().getColor(R.color.white));
		((TextView)travelMode.findViewById(R.id.header)).setText(getString(R.string.preference_header_travel_mode));
		((TextView)travelMode.findViewById(R.id.value)).setText(getString(R.string.preference_value_travel_mode));
		((TextView)travelMode.findViewById(R.id.footer)).setText(getString(R.string.preference_footer_travel_mode));
		((ImageView)travelMode.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
		
		final CoreSegmentedControl c = (CoreSegmentedControl)travelModeContentView.findViewById(R.id.segmented);
		c.setVisibility(View.VISIBLE);
		final RadioButton drivingButton = (RadioButton)c.findViewById(R.id.button_driving);
		final RadioButton walkingButton = (RadioButton)c.findViewById(R.id.button_walking);		
		
		// Both buttons are unchecked by hand in each other's listener, then updateBackground
		// redraws the segments for the new state.
		drivingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDefaults.getInstance().setTravelMode("driving");
				walkingButton.setChecked(false);
				c.updateBackground();
			}
		});
		walkingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UserDefaults.getInstance().setTravelMode("walking");
				drivingButton.setChecked(false);
				c.updateBackground();
			}
		});
		
		// Restores the check from the stored mode; any value other than "driving" or "walking"
		// leaves both buttons unchecked.
		if (UserDefaults.getInstance().getTravelMode().equals("driving")) {
			drivingButton.setChecked(true);
		}
		if (UserDefaults.getInstance().getTravelMode().equals("walking")) {
			walkingButton.setChecked(true);
		}
		
		// The row is fully built and then hidden, so the travel mode cannot be changed from this
		// screen.
		travelMode.setVisibility(View.GONE);

		// 最大表示件数。
		LinearLayout limit = (LinearLayout)view.findViewById(R.id.pref_limit);
		LinearLayout limitContentView = (LinearLayout)limit.findViewById(R.id.content_view);
		((TextView)limit.findViewById(R.id.header)).setText(getString(R.string.preference_header_limit));
		((TextView)limit.findViewById(R.id.value)).setText(String.format(getString(R.string.preference_value_limit), UserDefaults.getInstance().getLimit()));
		((TextView)limit.findViewById(R.id.footer)).setText(getString(R.string.preference_footer_limit));		
		((ImageView)limit.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
		// Opens the limit picker, which works like the radius picker.
		limitContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				presentLimitActionSheet();
			}
		});

		// 位置情報検出。
		LinearLayout significantLocationChange = (LinearLayout)view.findViewById(R.id.pref_use_significant_location_change_monitoring);
		((LinearLayout)significantLocationChange.findViewById(R.id.content_view)).setBackgroundColor(getResources().getColor(R.color.white));
		((TextView)significantLocationChange.findViewById(R.id.header)).setVisibility(View.GONE);
		((TextView)significantLocationChange.findViewById(R.id.value)).setText(getString(R.string.preference_value_use_significant_location_change_monitoring));
		((TextView)significantLocationChange.findViewById(R.id.footer)).setText(getString(R.string.preference_footer_use_significant_location_change_monitoring));
		ToggleButton critera = ((ToggleButton)significantLocationChange.findViewById(R.id.toggle));
		((ImageView)significantLocationChange.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
		critera.setVisibility(View.VISIBLE);
		// Turning the toggle on stores the setting at once. Turning it off stores nothing yet and
		// opens a confirmation alert; the stored value changes only when one of the alert's
		// buttons is pressed.
		critera.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(isChecked);
				} else {
					presentSignificantLocationAlert();
				}
			}
		});
		// The listener is already attached, so if this call changes the toggle's state it runs
		// that listener; when the state already matches, nothing fires.
		critera.setChecked(UserDefaults.getInstance().getUseSignificantLocationChangeMonitoring());
		
		// 通知する地域。
		LinearLayout psnSettings = (LinearLayout)view.findViewById(R.id.pref_psn_settings);
		((TextView)psnSettings.findViewById(R.id.header)).setVisibility(View.GONE);
		((TextView)psnSettings.findViewById(R.id.value)).setText(getString(R.string.preference_value_psn_settings));
		((TextView)psnSettings.findViewById(R.id.footer)).setText(getString(R.string.preference_footer_psn_settings));
		((LinearLayout)psnSettings.findViewById(R.id.content_view)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				presentPsnSettings();
			}
		});
		
		// セキュリティ。
		LinearLayout safety = (LinearLayout)view.findViewById(R.id.pref_safety);
		LinearLayout safetyContentView = (LinearLayout)safety.findViewById(R.id.content_view);
		((TextView)safety.findViewById(R.id.header)).setVisibility(View.GONE);
		((TextView)safety.findViewById(R.id.value)).setText(getString(R.string.preference_value_safety));
		((TextView)safety.findViewById(R.id.footer)).setVisibility(View.GONE);
		safetyContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				presentSafetyEnroll();
			}
		});
		// Adds a 4 dp bottom margin after the safety row to separate the groups; lp is reused for
		// the about row below.
		LayoutParams lp = (LayoutParams)safety.getLayoutParams();
		lp.setMargins(0, 0, 0, AppUtil.getPixelByDp(getResources(), 4));
		
		// ホーム。
		LinearLayout home = (LinearLayout)view.findViewById(R.id.pref_home);
		LinearLayout homeContentView = (LinearLayout)home.findViewById(R.id.content_view);
		((TextView)home.findViewById(R.id.header)).setVisibility(View.GONE);
		((TextView)home.findViewById(R.id.value)).setText(getString(R.string.preference_value_home));
		((TextView)home.findViewById(R.id.footer)).setVisibility(View.GONE);
		homeContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				presentHome();
			}
		});
		
		// キャッシュ。
		LinearLayout cacheSize = (LinearLayout)view.findViewById(R.id.pref_cache_size);
		// The cache size is read again on each setupLayout, so the header shows the new size after
		// the cache is cleared.
		String cacheSizeString = TileImageStorage.getCacheSizeString(getActivity());
		LinearLayout cacheSizeContentView = (LinearLayout)cacheSize.findViewById(R.id.content_view);
		TextView cacheSizeHeader = ((TextView)cacheSize.findViewById(R.id.header));
		// Allows two lines so the header text with the size inserted can wrap.
		cacheSizeHeader.setMaxLines(2);
		cacheSizeHeader.setText(String.format(getString(R.string.preference_header_cache_size_template), cacheSizeString));
		((TextView)cacheSize.findViewById(R.id.value)).setText(getString(R.string.preference_value_cache_size));
		((TextView)cacheSize.findViewById(R.id.footer)).setText(getString(R.string.preference_footer_cache_size));
		((ImageView)cacheSize.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
		cacheSizeContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				presentRemoveCacheAlert();
			}
		});

		// アプリについて。
		LinearLayout about = (LinearLayout)view.findViewById(R.id.pref_about_app);
		LinearLayout aboutContentView = (LinearLayout)about.findViewById(R.id.content_view);		
		((TextView)about.findViewById(R.id.header)).setVisibility(View.GONE);
		((TextView)about.findViewById(R.id.value)).setText(getString(R.string.preference_value_about_app));
		((TextView)about.findViewById(R.id.footer)).setVisibility(View.GONE);
		aboutContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				presentAboutApp();
			}
		});
		lp = (LayoutParams)about.getLayoutParams();
		lp.setMargins(0, 0, 0, AppUtil.getPixelByDp(getResources(), 4));
		
		// 取扱地方自治体について。
		LinearLayout aboutPlace = (LinearLayout)view.findViewById(R.id.pref_about_place);
		LinearLayout aboutPlaceContentView = (LinearLayout)aboutPlace.findViewById(R.id.content_view);		
		((TextView)aboutPlace.findViewById(R.id.header)).setVisibility(View.GONE);
		((TextView)aboutPlace.findViewById(R.id.value)).setText(getString(R.string.preference_value_about_place));
		((TextView)aboutPlace.findViewById(R.id.footer)).setVisibility(View.GONE);
		aboutPlaceContentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				presentAboutPlace();
			}
		});
	}
	
	
	
	/**
	 * A new sheet is inflated on each tap. A tap on its backdrop or its close button removes it.
	 */
	private void presentRadiusActionSheet() {
		actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
		actionSheet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideActionSheet();
			}});
		((TextView)actionSheet.findViewById(android.support.v4.R.id.title)).setText(R.string.preference_header_radius);
		((ImageButton)actionSheet.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideActionSheet();
			}
		});
		
		final NumberPicker picker = ((NumberPicker)actionSheet.findViewById(R.id.picker));
		// The picker works on indices 0 to length-1, and the radius strings are shown in place of
		// those numbers.
		picker.setMaxValue(radiuses.length - 1);
		picker.setMinValue(0);
		picker.setDisplayedValues(radiuses);
		// The stored radius is matched as a string. For example, if "500" were entry 2, the picker
		// would open at 2; a stored value not in the array opens at 0.
		radiusIndex = indexOfValue(radiuses, String.valueOf(UserDefaults.getInstance().getRadius()));
		picker.setValue(radiusIndex);
		// Focus settings for the picker while it is shown.
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
		
		// Only the change to SCROLL_STATE_IDLE saves anything, so values passed while flinging or
		// dragging are not stored. After saving, setupLayout refreshes the row text and the sheet
		// stays open.
		picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_FLING:
					break;
				case SCROLL_STATE_IDLE:
					radiusIndex = picker.getValue();
					UserDefaults.getInstance().setRadius(Integer.valueOf(radiuses[radiusIndex]));
					setupLayout();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}
		});
		
		((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(actionSheet);
	}
	
	/**
	 * Same flow as presentRadiusActionSheet, but for the display limit.
	 */
	private void presentLimitActionSheet() {
		actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
		actionSheet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideActionSheet();
			}});
		((TextView)actionSheet.findViewById(android.support.v4.R.id.title)).setText(R.string.preference_header_limit);
		((ImageButton)actionSheet.findViewById(R.id.close_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideActionSheet();
			}
		});
		
		final NumberPicker picker = ((NumberPicker)actionSheet.findViewById(R.id.picker));
		picker.setMaxValue(limits.length - 1);
		picker.setMinValue(0);
		picker.setDisplayedValues(limits);
		// A stored limit not found in limits preselects the first entry.
		limitIndex = indexOfValue(limits, String.valueOf(UserDefaults.getInstance().getLimit()));
		picker.setValue(limitIndex);
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
		
		picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
			@Override
			public void onScrollStateChange(NumberPicker view, int scrollState) {
				switch (scrollState) {
				case SCROLL_STATE_FLING:
					break;
				case SCROLL_STATE_IDLE:
					limitIndex = picker.getValue();
					// Saves the limit and rebuilds the rows so the value text shows the new limit.
					UserDefaults.getInstance().setLimit(Integer.valueOf(limits[limitIndex]));
					setupLayout();
					break;
				case SCROLL_STATE_TOUCH_SCROLL:
					break;
				}
			}
		});
		
		((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(actionSheet);
	}
	
	/**
	 * Detaches the sheet from the content frame and clears the field.
	 */
	private void hideActionSheet() {
		((FrameLayout)getActivity().findViewById(android.R.id.content)).removeView(actionSheet);
		actionSheet = null;
	}
	
	/**
	 * Linear search using equals, so the first equal entry wins. When nothing matches or the array
	 * is empty it returns 0, which is always a valid picker value for a non-empty array.
	 */
	private int indexOfValue(String[] values, String value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) return i;
		}
		return 0;
	}
	
	/*
	 * アカウント設定画面に遷移。
	 */
	private void presentPsnSettings() {
		// Passes this screen's title as the next screen's back label.
		Bundle args = new Bundle();
		args.putString("navigation_back_text", getString(R.string.preference_initial_title_label));

		PreferencePsnSettingsFragment nextFragment = PreferencePsnSettingsFragment.newInstance();
		nextFragment.setArguments(args);
		((BaseContainerFragment)getParentFragment()).pushFragment(nextFragment, true);
	}

	/*
	 * セキュリティ設定画面へ遷移。
	 */
	private void presentSafetyEnroll() {
		// The security screen is opened by the main activity instead of being pushed here.
		AppConfig.getInstance().getMainActivity().presentSafetyEdit();
	}
	
	/*
	 * ホーム画面へ遷移。
	 */
	private void presentHome() {
		// Passes null to the main activity's home-settings presenter.
		AppConfig.getInstance().getMainActivity().presentPreferenceHome(null);
	}

	/*
	 * アプリについて画面へ遷移。
	 */
	private void presentAboutApp() {
		Bundle args = new Bundle();
		PreferenceAboutAppFragment nextFragment = new PreferenceAboutAppFragment();
		nextFragment.setArguments(args);
		((BaseContainerFragment)getParentFragment()).pushFragment(nextFragment, true);
	}

	/*
	 * 取扱地方自治体画面へ遷移。
	 */
	private void presentAboutPlace() {
		// If the factory gives no URL, the tap does nothing.
		String aboutPlaceUrl = URLStringFactory.URLStringForAboutPlace();
		if (aboutPlaceUrl == null) return;
		
		// BrowserFragment receives the URL and its title through arguments.
		Bundle args = new Bundle();
		args.putString("url_string", aboutPlaceUrl);
		args.putString("navigation_title_text", getString(R.string.preference_value_about_place));
		
		BrowserFragment nextFragment = new BrowserFragment();
		nextFragment.setArguments(args);

		((BaseContainerFragment)getParentFragment()).pushFragment(nextFragment, true);
	}
	
	/*
	 * 地図キャッシュ削除のアラートを表示。
	 */
	private void presentRemoveCacheAlert() {
		// Inflates the confirmation overlay for deleting cached map tiles.
		alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.preference_remove_cache_alert, null);
	       ((Button)alert.findViewById(R.id.change_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The alert is removed first, then the tiles are deleted, then the rows are
					// rebuilt so the header shows the new cache size.
					hideAlert();
					TileImageStorage.removeCache(getActivity());
					setupLayout();
				}
			});
			((Button)alert.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideAlert();						
				}
			});			
			((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(alert);
	}

	/*
	 * 位置情報更新の設定変更。
	 */
	private void presentSignificantLocationAlert() {
		// Asks the user to confirm turning off significant-location monitoring.
		alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.preference_significant_location_alert, null);
		
       ((Button)alert.findViewById(R.id.change_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On confirm, the setting is stored as false. If the main activity exists and its
				// background service is running, the service is stopped and CoreLocationManager is
				// restarted by calling stop, prepare with the main activity, and start, in that
				// order.
				hideAlert();
				UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(false);
				// The main activity can be null here, so every call through it sits inside this
				// check.
				if (AppConfig.getInstance().getMainActivity() != null) {
					if (AppConfig.getInstance().getMainActivity().isSignificantLocationChangeServiceRunning()) {
						AppConfig.getInstance().getMainActivity().stopService();
						CoreLocationManager.getInstance().stop();
						CoreLocationManager.getInstance().prepare(AppConfig.getInstance().getMainActivity());
						CoreLocationManager.getInstance().start();
					}
				}
			}
		});
		((Button)alert.findViewById(R.id.cancel_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAlert();
				// On cancel, the setting is kept on. The toggle is checked again, which fires its
				// listener with true and stores true once more.
				UserDefaults.getInstance().setUseSignificantLocationChangeMonitoring(true);
				// The toggle is found again through the view field, since it is not kept from
				// setupPreference.
				ToggleButton critera = ((ToggleButton)((LinearLayout)view.findViewById(R.id.pref_use_significant_location_change_monitoring)).findViewById(R.id.toggle));
				critera.setChecked(true);
			}
		});
		
		((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(alert);
	}

	
	/**
	 * Returns early when no alert is shown, so onPause can call it whether or not an alert is
	 * open.
	 */
	public void hideAlert() {
		if (alert == null) return;
		
		((FrameLayout)getActivity().findViewById(android.R.id.content)).removeView(alert);
		alert = null;
	}

}
