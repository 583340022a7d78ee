/*
 * Shows a safety-enrollment form for the user and sends it as PFIF XML to a server. onCreateView
 * reads the optional section and place arguments and loads the state and expiry choices, then
 * setupForm fills the read-only rows from UserDefaults and the location source. Picking a state or
 * expiry from a bottom picker sheet stores the index and re-runs setupForm to refresh the rows.
 * send later reads the shown row texts back out of the view, so the XML reflects whatever the form
 * last displayed. The HTTP post runs on a worker thread, and its outcome is posted back through
 * the shared handler.
 */
package jp.minodex.guide.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.core.view.ActivityIndicatorView;
import jp.minodex.disaster.otsu.R;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;

public class SafetyEnrollFragment extends BaseContainerFragment {
	
	/**
	 * Section label from the "section_string" argument; when it is null, the section row shows a
	 * default title instead.
	 */
	private String sectionString;
	/**
	 * Optional place from the "place" argument; when set, it fixes both the state text and the
	 * coordinates and turns off the state picker.
	 */
	private Place place;
	/**
	 * Positions in states and expiries; 0 shows the first entry of each until a picker changes it.
	 */
	private int stateIndex = 0;
	private int expiryIndex = 0;
	/**
	 * Picker sheet that is currently attached to the activity's content frame, or null once
	 * hideActionSheet has removed it.
	 */
	private View actionSheet;
	private View view;
	private String navigationTitleText;
	private String[] states;
	private String[] expiries;
	/**
	 * Posts network results from the worker thread in send back onto the looper of the thread that
	 * built the fragment.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without arguments, both sectionString and place stay null, and the form shows its
		// defaults.
		if (getArguments() != null) {
			sectionString = getArguments().getString("section_string");
			place = getArguments().getParcelable("place");
		}
		
		states = getResources().getStringArray(R.array.safety_enroll_state);
		expiries = getResources().getStringArray(R.array.safety_enroll_expiry);
		
		this.view = inflater.inflate(R.layout.safety_enroll_fragment, null);
		
		final SafetyEnrollFragment fragment = this;
		// Gives the root view focus on any touch, which moves focus out of the free-text field;
		// returning false lets the touch continue to child views.
		view.setOnTouchListener((view, motionEvent) -> {
			fragment.view.requestFocus();
			return false;
		});
		
		setupForm();
		setupNavigation();
		
		return view;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The sheet sits in the activity's content frame rather than in this fragment's view, so
		// it has to be removed here or it would stay on screen after the fragment pauses.
		hideActionSheet();
	}
	
	private void setupNavigation() {
		LinearLayout navigationLinearLayout = (LinearLayout)view.findViewById(R.id.navigation);
		
		View navigationTitleView = navigationLinearLayout.findViewById(R.id.navigation_title);
		navigationTitleText = getString(R.string.safety_enroll_initial_title_label);
		((TextView)navigationTitleView.findViewById(android.support.v4.R.id.title)).setText(navigationTitleText);
		
		View leftButtonView = navigationLinearLayout.findViewById(R.id.left_button);
		((TextView)leftButtonView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.safety_enroll_navigation_left_label));
		leftButtonView.setOnClickListener(view -> {
			AppConfig.getInstance().getMainActivity().onBackPressed();
		});
		
		View rightButtonView = navigationLinearLayout.findViewById(R.id.right_button);
		TextView rightButtonTitleView = (TextView)rightButtonView.findViewById(android.support.v4.R.id.title);
		rightButtonTitleView.setText(getString(R.string.safety_enroll_navigation_right_label));
		rightButtonTitleView.setTextColor(getResources().getColor(R.color.blue));
		
		final SafetyEnrollFragment fragment = this;
		// Passes the current section and place to the main activity's presentSafetyEnroll.
		rightButtonView.setOnClickListener(view -> {
			AppConfig.getInstance().getMainActivity().presentSafetyEnroll(fragment.sectionString, fragment.place);
		});
	}
	
	/**
	 * Rebuilt from scratch after each picker selection, so every row's text is set from the
	 * current fields and indices each time.
	 */
	private void setupForm() {
		// Setup Section Text.
		TextView sectionTextView = (TextView)view.findViewById(R.id.section_view);
		sectionTextView.setText(
				String.format(getString(R.string.safety_enroll_section_template),
						(this.sectionString == null)
								? getString(R.string.safety_enroll_section_default_title)
								: this.sectionString));
		
		final SafetyEnrollFragment fragment = this;
		ImageButton sendButton = (ImageButton)view.findViewById(R.id.send_button);
		sendButton.setOnClickListener(view -> fragment.send());
		
		UserDefaults userDefaults = UserDefaults.getInstance();
		
		View nameView = view.findViewById(R.id.name);
		// Family and given names joined by a space; the alternate reading is appended in
		// parentheses only when both alternate parts exist.
		String nameString = userDefaults.getSafetyFamilyName() + " " + userDefaults.getSafetyGivenName();
		String alternateNameString = "";
		if (userDefaults.getSafetyAlternateFamilyName() != null && userDefaults.getSafetyAlternateGivenName() != null) {
			alternateNameString = "(" + userDefaults.getSafetyAlternateFamilyName() + " " + userDefaults.getSafetyAlternateGivenName() + ")";
		}
		String nameDescriptionString = nameString;
		nameDescriptionString += alternateNameString;
		((TextView)nameView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.safety_enroll_name));
		((TextView)nameView.findViewById(R.id.description)).setText(nameDescriptionString);
		((ImageView)nameView.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
		nameView.setBackgroundColor(getResources().getColor(R.color.white));
		
		View genderView = view.findViewById(R.id.gender);
		// A sex value of -1 hides the gender row; 1 shows the female label, and any other value
		// shows the male label.
		if (userDefaults.getSafetySex() == -1) {
			genderView.setVisibility(View.GONE);
		} else {
			String genderString = getString(R.string.safety_enroll_gender_male);
			if (userDefaults.getSafetySex() == 1) {
				genderString = getString(R.string.safety_enroll_gender_female);
			}
			((TextView)genderView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.safety_enroll_gender));
			((TextView)genderView.findViewById(R.id.description)).setText(genderString);
			((ImageView)genderView.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
			genderView.setBackgroundColor(getResources().getColor(R.color.white));
		}
		
		View stateView = view.findViewById(R.id.state);
		String stateString = states[stateIndex];
		if (this.place != null) {
			stateString = String.format(
					this.getString(R.string.safety_enroll_place_state_template),
					this.place.getTitle());
			((ImageView)stateView.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
			stateView.setBackgroundColor(getResources().getColor(R.color.white));
		}
		((TextView)stateView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.safety_enroll_state));
		((TextView)stateView.findViewById(R.id.description)).setText(stateString);
		if (this.place == null) {
			stateView.setOnClickListener(view -> fragment.presentStateActionSheet());
		}
		
		View expiryView = view.findViewById(R.id.expiry);
		String expiryString = expiries[expiryIndex];
		((TextView)expiryView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.safety_enroll_expiry));
		((TextView)expiryView.findViewById(R.id.description)).setText(expiryString);
		expiryView.setOnClickListener(view -> fragment.presentExpiryActionSheet());
		
		View locationView = view.findViewById(R.id.location);
		// Locale.US keeps a dot as the decimal separator, so a location of 35.5, 139.25 becomes
		// "35.500000,139.250000". Because the coordinates sent later are read back from this row,
		// the text has to stay in this form.
		String location = String.format(Locale.US, "%f,%f",
				CoreLocationManager.getInstance().getLocation().getLatitude(),
				CoreLocationManager.getInstance().getLocation().getLongitude());
		if (this.place != null) {
			// A place overrides the device location, using the place's own latitude and longitude
			// through %s.
			location = String.format("%s,%s", this.place.getLatitude(), this.place.getLongitude());
		}
		((TextView)locationView.findViewById(android.support.v4.R.id.title)).setText(getString(R.string.safety_enroll_location));
		((TextView)locationView.findViewById(R.id.description)).setText(location);
		((ImageView)locationView.findViewById(R.id.accessory_disclosure_indicator)).setVisibility(View.GONE);
		locationView.setBackgroundColor(getResources().getColor(R.color.white));
	}
	
	/**
	 * Builds a picker sheet over the whole activity. Tapping the sheet's background or its close
	 * button dismisses it.
	 */
	private void presentStateActionSheet() {
		actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
		
		final SafetyEnrollFragment fragment = this;
		actionSheet.setOnClickListener(view -> {
			fragment.hideActionSheet();
		});
		
		((TextView)actionSheet.findViewById(android.support.v4.R.id.title)).setText(R.string.safety_enroll_state);
		
		ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
		closeButton.setOnClickListener(view -> fragment.hideActionSheet());
		
		NumberPicker picker = (NumberPicker)actionSheet.findViewById(R.id.picker);
		// The picker's range 0..length-1 matches the indices of states, so its value can be stored
		// in stateIndex as is.
		picker.setMaxValue(states.length - 1);
		picker.setMinValue(0);
		picker.setDisplayedValues(states);
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
		
		// The selection is stored only when scrolling settles. setupForm then rewrites the state
		// row, and that row text later becomes the fixed part of the note.
		picker.setOnScrollListener((numberPicker, scrollState) -> {
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
				fragment.stateIndex = numberPicker.getValue();
				fragment.setupForm();
			}
		});
		
		((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(actionSheet);
	}
	
	/**
	 * Mirrors presentStateActionSheet but for expiries. The chosen label shown in the expiry row
	 * is what getDatesOfExpiry maps to a number of days.
	 */
	private void presentExpiryActionSheet() {
		actionSheet = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.picker_action_sheet, null);
		
		final SafetyEnrollFragment fragment = this;
		actionSheet.setOnClickListener(view -> {
			fragment.hideActionSheet();
		});
		
		((TextView)actionSheet.findViewById(android.support.v4.R.id.title)).setText(R.string.safety_enroll_expiry);
		
		ImageButton closeButton = (ImageButton)actionSheet.findViewById(R.id.close_button);
		closeButton.setOnClickListener(view -> fragment.hideActionSheet());
		
		NumberPicker picker = (NumberPicker)actionSheet.findViewById(R.id.picker);
		picker.setMaxValue(expiries.length - 1);
		picker.setMinValue(0);
		picker.setDisplayedValues(expiries);
		picker.setFocusable(true);
		picker.setFocusableInTouchMode(true);
		
		picker.setOnScrollListener((numberPicker, scrollState) -> {
			if (scrollState == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
				fragment.expiryIndex = numberPicker.getValue();
				fragment.setupForm();
			}
		});
		
		((FrameLayout)getActivity().findViewById(android.R.id.content)).addView(actionSheet);
	}
	
	private void hideActionSheet() {
		((FrameLayout)getActivity().findViewById(android.R.id.content)).removeView(actionSheet);
		// Cleared so that a later call removes nothing left over from an earlier sheet.
		actionSheet = null;
	}
	
	/**
	 * Hides the keyboard and starts the indicator, then builds the URL and XML on the calling
	 * thread, since both need the activity. The post runs on a new thread.
	 */
	private void send() {
		// Hide software keyboard.
		InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Every link in the chain to the window token is checked, because no view may hold focus
		// when Send is tapped.
		if (inputMethodManager != null && getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
		
		presentIndicator();
		
		final String sendAPIURLString = URLStringFactory.URLStringForSafetyEnroll(getActivity());
		final String xmlString = generatePfif();
		Log.e(AppUtil.getTag(), xmlString);
		final SafetyEnrollFragment fragment = this;
		new Thread(() -> {
			DefaultHttpClient sendClient = new DefaultHttpClient();
			HttpPost sendRequest = new HttpPost(sendAPIURLString);
			
			try {
				ByteArrayEntity entity = new ByteArrayEntity(xmlString.getBytes());
				sendRequest.setHeader(new BasicHeader("Content-type", "application/xml"));
				sendRequest.setEntity(entity);
				HttpResponse response = sendClient.execute(sendRequest);
				
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// The response body is read and logged before the status check, so it is logged
				// even when the status is not 200.
				response.getEntity().writeTo(outputStream);
				
				String receivedString = outputStream.toString();
				Log.e(AppUtil.getTag(), receivedString);
				
				// Any status other than 200 is thrown into the catch below, so it shows the same
				// error toast as a network failure.
				if (response.getStatusLine().getStatusCode() != 200) {
					throw new Exception("Invalid server status.");
				}
				
				handler.post(() -> {
					// The fragment may have been detached while the request ran. In that case
					// getActivity would give no activity, so the UI update is skipped.
					if (!fragment.isAdded()) { return; }
					fragment.hideIndicator();
					Toast.makeText(getActivity(), fragment.getString(R.string.safety_enroll_did_finish_sending_pfif), Toast.LENGTH_LONG).show();
					// Go back when sending PFIF is finished.
					AppConfig.getInstance().getMainActivity().onBackPressed();
				});
			} catch (Exception e) {
				// A null XML string from generatePfif also lands here, because getBytes throws,
				// and the user sees the error toast.
				e.printStackTrace();
				
				// UI work must run on the main thread.
				handler.post(() -> {
					if (!fragment.isAdded()) { return; }
					fragment.hideIndicator();
					Toast.makeText(getActivity(), fragment.getString(R.string.safety_enroll_error_on_sending_pfif), Toast.LENGTH_LONG).show();
				});
			}
		}).start();
	}
	
	/**
	 * Fills the XML asset template by position, so the order of arguments must match the
	 * template's placeholders exactly. The empty strings fill placeholders this form has no data
	 * for. Returns null when the template asset cannot be loaded.
	 */
	private String generatePfif() {
		String pfifString;
		try {
			UserDefaults userDefaults = UserDefaults.getInstance();
			String recordID = String.format("%s/%s",
					getString(R.string.safety_enroll_google_person_finder_domain),
					UserDefaults.getInstance().getUUID());
			String fullName = userDefaults.getSafetyFamilyName() + " " + userDefaults.getSafetyGivenName();
			String alternateName = null;
			// When both alternate parts exist, they are joined with a space. When only one exists,
			// it is used alone. When neither exists, the value stays null and is sent as an empty
			// string.
			if (userDefaults.getSafetyAlternateFamilyName() != null && userDefaults.getSafetyAlternateGivenName() != null) {
				alternateName = userDefaults.getSafetyAlternateFamilyName() + " " + userDefaults.getSafetyAlternateGivenName();
			} else if (userDefaults.getSafetyAlternateFamilyName() != null && userDefaults.getSafetyAlternateGivenName() == null) {
				alternateName = userDefaults.getSafetyAlternateFamilyName();
			} else if (userDefaults.getSafetyAlternateFamilyName() == null && userDefaults.getSafetyAlternateGivenName() != null) {
				alternateName = userDefaults.getSafetyAlternateGivenName();
			}
			String note = getFixedText();
			// Free text, when not empty, is added after the state text with a blank line between
			// them.
			if (this.getFreeText() != null) { note = getFixedText() + "\n\n" + this.getFreeText(); }
			String gender = getGenderString();
			String sex = gender;
			String coordinateString = getCoordinateString();

			String authorName = getString(R.string.safety_enroll_google_person_finder_author_name);
			String sourceName = getString(R.string.safety_enroll_google_person_finder_source_name);
			String templateString = AppUtil.loadTextAsset("send_google_person_finder_template.xml", getActivity());
			
			String entryDateString = getUTCEntryDateAsString();
			String expiryDateString = getUTCExpiryDateAsString(getDatesOfExpiry());
			String sourceDateString = getUTCSourceDateAsString();
			
			// The user-supplied names, group code, note and coordinates pass through escapeXml so
			// that characters such as < or & cannot break the document. The ID, date and sex
			// values are inserted without escaping.
			pfifString = String.format(templateString,
					recordID,
					entryDateString,
					expiryDateString,
					authorName,
					"",
					"",
					sourceName,
					"",
					"",
					StringEscapeUtils.escapeXml(fullName),
					"",
					(userDefaults.getSafetyGroupCode() != null) ? StringEscapeUtils.escapeXml(userDefaults.getSafetyGroupCode()) : "",
					(alternateName == null) ? "" : StringEscapeUtils.escapeXml(alternateName),
					(note == null) ? "" : StringEscapeUtils.escapeXml(note),
					sex,
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					recordID + "-note-" + entryDateString,
					recordID,
					"",
					"",
					"",
					"",
					"",
					sourceDateString,
					"",
					"",
					"",
					"",
					StringEscapeUtils.escapeXml(coordinateString),
					"",
					""
			);
		} catch (IOException e) {
			pfifString = null;
		}
		return pfifString;
	}
	
	private static String getUTCEntryDateAsString() {
		// Formats the time in Japan and appends "Z" before passing it to AppUtil.JST2GMT.
		String entryDateString = DateFormatUtils.format(new Date(), DateFormatUtils.ISO_DATETIME_FORMAT.getPattern(), TimeZone.getTimeZone("Asia/Tokyo")) + "Z";
		return AppUtil.JST2GMT(entryDateString);
	}
	
	/**
	 * Calls the entry-date helper again rather than reusing its result, so it reads the clock a
	 * moment later than the entry date does.
	 */
	private static String getUTCSourceDateAsString() {
		return getUTCEntryDateAsString();
	}
	
	/**
	 * Adds the given number of days to the current time, for example 30 days for the first expiry
	 * choice. The result is formatted in the Tokyo zone with "Z" appended and then passed to
	 * AppUtil.JST2GMT.
	 */
	private static String getUTCExpiryDateAsString(Integer expiryDate) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, expiryDate);
		String expiryDateString = DateFormatUtils.format(calendar, DateFormatUtils.ISO_DATETIME_FORMAT.getPattern(), TimeZone.getTimeZone("Asia/Tokyo")) + "Z";
		return AppUtil.JST2GMT(expiryDateString);
	}
	
	/**
	 * Reads back the coordinates shown in the location row instead of querying the location source
	 * again.
	 */
	private String getCoordinateString() {
		View locationView = view.findViewById(R.id.location);
		TextView descriptionTextView = (TextView)locationView.findViewById(R.id.description);
		return descriptionTextView.getText().toString();
	}
	
	/**
	 * Maps the shown expiry label to days by its position in expiries. Positions 0 to 3 give 30,
	 * 60, 90 and 180. Any other position gives 360, including a label with no match, whose index
	 * stays at expiries.length. For example, a row showing expiries[2] yields 90.
	 */
	private Integer getDatesOfExpiry() {
		View expiryView = view.findViewById(R.id.expiry);
		TextView descriptionTextView = (TextView)expiryView.findViewById(R.id.description);
		String expiryString = descriptionTextView.getText().toString();
		int index = expiries.length;
		for (int i = 0; i < expiries.length; ++i) {
			if (expiryString.equals(expiries[i])) {
				index = i;
				break;
			}
		}
		
		Integer days = 360;
		switch (index) {
			case 0: {
				days = 30;
				break;
			}
			case 1: {
				days = 60;
				break;
			}
			case 2: {
				days = 90;
				break;
			}
			case 3: {
				days = 180;
				break;
			}
		}
		return days;
	}
	
	/**
	 * Returns the state row text that becomes the note, or null when that text is empty.
	 */
	private String getFixedText() {
		TextView descriptionTextView = (TextView)view
				.findViewById(R.id.state)
				.findViewById(R.id.description);
		String text = descriptionTextView.getText().toString();
		if (text != null && text.length() > 0) { return text; }
		return null;
	}
	
	/**
	 * Returns the free-text field's content, or null when the field is empty, so that the note
	 * adds nothing extra.
	 */
	private String getFreeText() {
		EditText descriptionEditText = (EditText)view.findViewById(R.id.free_text);
		String text = descriptionEditText.getText().toString();
		if (text != null && text.length() > 0) { return text; }
		return null;
	}
	
	/**
	 * Sex 0 gives "male" and 1 gives "female". Any other value, including -1, gives an empty
	 * string in the XML.
	 */
	private String getGenderString() {
		UserDefaults userDefaults = UserDefaults.getInstance();
		int sex = userDefaults.getSafetySex();
		String gender = "";
		if (sex == 0) {
			gender = "male";
		} else if (sex == 1) {
			gender = "female";
		}
		return gender;
	}
	
	/**
	 * Does nothing apart from logging when onCreateView has not yet set the view. A layout without
	 * the indicator is skipped silently.
	 */
	public void presentIndicator() {
		if (view == null) {
			Log.e(AppUtil.getTag(), "View is null.");
			return;
		}
		final ActivityIndicatorView indicatorView =
				(ActivityIndicatorView)view.findViewById(R.id.activity_indicator_view);
		if (indicatorView != null) {
			indicatorView.start();
		}
	}
	
	public void hideIndicator() {
		if (view == null) {
			Log.e(AppUtil.getTag(), "View is null.");
			return;
		}
		final ActivityIndicatorView indicatorView =
				(ActivityIndicatorView)view.findViewById(R.id.activity_indicator_view);
		if (indicatorView != null) {
			indicatorView.stop();
		}
	}
	
	@Override
	public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean connected) {
	}
	
}
