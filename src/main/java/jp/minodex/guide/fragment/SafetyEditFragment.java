/*
 * Edits the user's safety profile and group code. Family name, given name, alternate names and
 * gender are loaded from UserDefaults and saved back to it, and a group code can be generated and
 * shared by mail. onCreateView reads the fragment arguments, builds the form with setupForm and
 * then the navigation bar. A shared TextWatcher on the two required name fields refreshes the done
 * and send buttons on every edit. A different new group code, or a received one in the arguments,
 * shows an overlay alert in the activity's content frame; the alert field tracks it so onPause and
 * the alert buttons can remove it.
 */
package jp.minodex.guide.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.URLEncoder;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.container.BaseContainerFragment;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.disaster.otsu.R;

public class SafetyEditFragment extends BaseContainerFragment {
    /**
     * Root of the inflated layout; every findViewById lookup goes through it, so any method using
     * it needs onCreateView to have run first.
     */
    private View view;
    private String navigationTitleText;

    private EditText familyName;
    private EditText givenName;
    private EditText alternateFamilyName;
    private EditText alternateGivenName;
    /**
     * Holds the RadioGroup's last checked view id, not a stored sex value; the done handler maps
     * it to 0 or 1.
     */
    private int genderId;
    /**
     * When true, the back and done paths both call presentSafetyEnroll after popping the page,
     * passing sectionString and place on.
     */
    private boolean willCallbackPresentSafetyEnroll;
    /**
     * Non-null means an overwrite alert for this code is still unanswered; onResume shows it and
     * clearReceivedGroupCode resets it.
     */
    private String receivedGroupCode;
    private String sectionString;
    private Place place;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read on every view creation, so a key removed from them (as
        // clearReceivedGroupCode does) is gone when the view is rebuilt.
        if (getArguments() != null) {
            willCallbackPresentSafetyEnroll = getArguments().getBoolean("will_callback_present_safety_enroll");
            this.receivedGroupCode = getArguments().getString("received_group_code");
            sectionString = getArguments().getString("section_string");
            place = getArguments().getParcelable("place");
        }

        // Inflated without a parent; the returned view is attached by the fragment framework, not
        // here.
        view = inflater.inflate(R.layout.safety_edit_fragment, null);

        // When touch screen except form, clear focused EditText.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                SafetyEditFragment.this.view.requestFocus();
                // Returning false leaves the touch unconsumed, so other handling still runs after
                // focus moves to the root view.
                return false;
            }
        });

        // setupForm must run before setupNavigation, because updateDoneButtonState reads the
        // EditText fields that setupForm assigns.
        setupForm();
        setupNavigation();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // receivedGroupCode is cleared once the user answers the overwrite alert, so the alert
        // is presented again on resume only while it is still unanswered.
        if (this.receivedGroupCode != null) {
            this.presentOverwriteGroupCodeAlert(this.receivedGroupCode);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // If this fragment has become invisible and if alert view is visible, hide alert.
        this.hideAlert();
    }

    private void setupNavigation() {
        LinearLayout navigation = (LinearLayout)view.findViewById(R.id.navigation);

        // Setup navigation center button
        View centerButton = navigation.findViewById(R.id.navigation_title);
        navigationTitleText  = getString(R.string.safety_edit_initial_title_label);
        TextView titleText = (TextView)centerButton.findViewById(android.support.v4.R.id.title);
        titleText.setText(navigationTitleText);

        // Setup navigation left button
        View leftButton = navigation.findViewById(R.id.left_button);
        TextView leftButtonText = (TextView)leftButton.findViewById(android.support.v4.R.id.title);
        leftButtonText.setText(getString(R.string.safety_edit_navigation_left_label));

        // Leaving this way pops the page without saving anything typed, then reopens the enroll
        // screen only if the arguments asked for it.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back page
                AppConfig.getInstance().getMainActivity().onBackPressed();
                if (willCallbackPresentSafetyEnroll) {
                    AppConfig.getInstance().getMainActivity().
                        presentSafetyEnroll(false, sectionString, place);
                }
            }
        });

        // Setup navigation right button
        updateDoneButtonState();
    }

    private void setupForm() {
        // Setup family name
        View familyNameLayout = view.findViewById(R.id.family_name);
        TextView familyNameLabel = (TextView)familyNameLayout.findViewById(R.id.label);
        // Labels go through Html.fromHtml so the string resources can carry markup.
        familyNameLabel.setText(Html.fromHtml(getString(R.string.safety_edit_family_name)));

        familyName = (EditText)familyNameLayout.findViewById(R.id.edit);
        familyName.setHint(getString(R.string.title_safety_edit_placeholder_family_name));
        // A stored value prefills the field; when none is stored the field stays empty and the
        // hint shows.
        if (UserDefaults.getInstance().getSafetyFamilyName() != null) {
            familyName.setText(UserDefaults.getInstance().getSafetyFamilyName());
        }
        // Removing before adding keeps exactly one watcher on the field when setupForm runs again
        // from enrollGroupCode; otherwise each new code would attach another copy and multiply the
        // button refreshes.
        familyName.removeTextChangedListener(textWatcher);
        familyName.addTextChangedListener(textWatcher);

        // Setup given name
        View giveNameLayout = view.findViewById(R.id.given_name);
        TextView givenNameLabel = (TextView)giveNameLayout.findViewById(R.id.label);
        givenNameLabel.setText(Html.fromHtml(getString(R.string.safety_edit_given_name)));

        givenName = (EditText)giveNameLayout.findViewById(R.id.edit);
        givenName.setHint(getString(R.string.title_safety_edit_placeholder_given_name));
        if (UserDefaults.getInstance().getSafetyGivenName() != null) {
            givenName.setText(UserDefaults.getInstance().getSafetyGivenName());
        }
        givenName.removeTextChangedListener(textWatcher);
        givenName.addTextChangedListener(textWatcher);

        // Setup alternate family name
        View alternateFamilyNameLayout = view.findViewById(R.id.alternate_family_name);
        TextView alternateFamilyNameLabel = (TextView)alternateFamilyNameLayout.findViewById(R.id.label);
        alternateFamilyNameLabel.setText(Html.fromHtml(getString(R.string.safety_edit_alternative_family_name)));

        // The alternate name fields get no watcher because they play no part in the
        // required-fields check.
        alternateFamilyName = (EditText)alternateFamilyNameLayout.findViewById(R.id.edit);
        alternateFamilyName.setHint(getString(R.string.title_safety_edit_placeholder_alternate_family_name));
        if (UserDefaults.getInstance().getSafetyAlternateFamilyName() != null) {
            alternateFamilyName.setText(UserDefaults.getInstance().getSafetyAlternateFamilyName());
        }

        // Setup alternate given name
        View alternateGivenNameLayout = view.findViewById(R.id.alternate_given_name);
        TextView alternateGivenNameLabel = (TextView)alternateGivenNameLayout.findViewById(R.id.label);
        alternateGivenNameLabel.setText(Html.fromHtml(getString(R.string.safety_edit_alternative_given_name)));

        alternateGivenName = (EditText)alternateGivenNameLayout.findViewById(R.id.edit);
        alternateGivenName.setHint(getString(R.string.title_safety_edit_placeholder_alternate_given_name));
        if (UserDefaults.getInstance().getSafetyAlternateGivenName() != null) {
            alternateGivenName.setText(UserDefaults.getInstance().getSafetyAlternateGivenName());
        }

        // Setup gender
        View genderLayout = view.findViewById(R.id.gender);
        TextView locationNameLabel = (TextView)genderLayout.findViewById(R.id.label);
        locationNameLabel.setText(Html.fromHtml(getString(R.string.safety_edit_gender)));

        RadioGroup genderGroup = (RadioGroup)genderLayout.findViewById(R.id.gender_group);
        // The listener is set before the stored value is applied below, so setChecked fires it and
        // genderId starts from the saved choice.
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                genderId = checkedId;
            }
        });
        // Stored 0 checks male and 1 checks female; any other value leaves the group unchecked and
        // genderId untouched.
        if (UserDefaults.getInstance().getSafetySex() == 0) {
            RadioButton maleButton = (RadioButton)genderLayout.findViewById(R.id.gender_male);
            maleButton.setChecked(true);
        } else if (UserDefaults.getInstance().getSafetySex() == 1) {
            RadioButton femaleButton = (RadioButton)genderLayout.findViewById(R.id.gender_female);
            femaleButton.setChecked(true);
        }

        // Setup group code view
        if (UserDefaults.getInstance().getSafetyGroupCode() != null) {
            TextView groupCodeView = (TextView)view.findViewById(R.id.group_code_view);
            groupCodeView.setText(UserDefaults.getInstance().getSafetyGroupCode());
            groupCodeView.setVisibility(View.VISIBLE);
        }

        // Setup create group code button
        ImageButton createGroupCodeButton = (ImageButton)view.findViewById(R.id.create_group_code_button);
        createGroupCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroupCode();
            }
        });

        // Setup send group code button
        updateSendGroupCodeButtonState();

        // Setup what's group code button
        LinearLayout groupCodeLink = (LinearLayout)view.findViewById(R.id.about_group_code_button);
        groupCodeLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local help page address is passed through AppUtil.i18nAssetURL with the
                // activity, then handed to BrowserFragment under url_string with no navigation
                // title.
                String urlString = AppUtil.i18nAssetURL("file:///android_asset/group_code.html",
                        SafetyEditFragment.this.getActivity());

                Bundle args = new Bundle();
                args.putString("url_string", urlString);

                BrowserFragment fragment = new BrowserFragment();
                fragment.setArguments(args);
                SafetyEditFragment.this.pushFragment(fragment, R.id.fragment_container, true);
            }
        });

        TextView linkGooglePF = (TextView)view.findViewById(R.id.safety_edit_link_google_person_finder);
        linkGooglePF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the help link, the three external links also pass navigation_title_text,
                // so the browser page shows the tapped link's label.
                String urlString = URLStringFactory.URLStringForSafetyEditLinkOfGooglePersonFinder();

                Bundle args = new Bundle();
                args.putString("url_string", urlString);
                args.putString("navigation_title_text", getString(R.string.safety_edit_link_google_person_finder));

                BrowserFragment fragment = new BrowserFragment();
                fragment.setArguments(args);
                SafetyEditFragment.this.pushFragment(fragment, R.id.fragment_container, true);
            }
        });

        TextView linkAboutGooglePF = (TextView)view.findViewById(R.id.safety_edit_link_about_google_person_finder);
        linkAboutGooglePF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlString = URLStringFactory.URLStringForSafetyEditLinkOfAboutGooglePersonFinder();

                Bundle args = new Bundle();
                args.putString("url_string", urlString);
                args.putString("navigation_title_text", getString(R.string.safety_edit_link_about_google_person_finder));

                BrowserFragment fragment = new BrowserFragment();
                fragment.setArguments(args);
                SafetyEditFragment.this.pushFragment(fragment, R.id.fragment_container, true);
            }
        });

        TextView linkGoogleTermOfUse = (TextView)view.findViewById(R.id.safety_edit_link_google_term_of_use);
        linkGoogleTermOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlString = URLStringFactory.URLStringForSafetyEditLinkOfGoogleTermOfUse();

                Bundle args = new Bundle();
                args.putString("url_string", urlString);
                args.putString("navigation_title_text", getString(R.string.safety_edit_link_google_term_of_use));

                BrowserFragment fragment = new BrowserFragment();
                fragment.setArguments(args);
                SafetyEditFragment.this.pushFragment(fragment, R.id.fragment_container, true);
            }
        });
    }

    /**
     * Enabled only when both required names are filled and a group code is stored; otherwise the
     * button shows its normal image and loses its listener, so a tap does nothing.
     */
    private void updateSendGroupCodeButtonState() {
        ImageButton sendGroupCodeButton = (ImageButton)view.findViewById(R.id.send_group_code_button);
        if (isCompletedRequiredElements() && UserDefaults.getInstance().getSafetyGroupCode() != null) {
            AppUtil.setImageButtonEnabled(getActivity(), true, sendGroupCodeButton, R.drawable.safety_edit_send_group_code_button);
            sendGroupCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Checked again at tap time because the listener stays attached until the
                        // next refresh.
                        if (isCompletedRequiredElements() && UserDefaults.getInstance().getSafetyGroupCode() != null) {
                            String template = AppUtil.loadTextAsset("send_group_code_template.html",
                                    SafetyEditFragment.this.getActivity());

                            String nameForMailComposer = getNameForMailComposer();

                            String securityCode = UserDefaults.getInstance().getSafetyGroupCode();

                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.safety_edit_title_for_mail_composer));
                            // The template is filled in order with the display name, a fixed
                            // identifier string, the group code, the URL-encoded name and the
                            // default language. URLEncoder writes spaces as "+", so "Yamada Taro"
                            // becomes "Yamada+Taro" and then "Yamada%20Taro"; a literal plus in a
                            // name is already "%2B" and is left alone.
                            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(String.format(template, nameForMailComposer, "hinanjyojp", securityCode, URLEncoder.encode(nameForMailComposer, "utf-8").replace("+", "%20"), AppUtil.getDefaultLanguage())));
                            intent.setType("text/html");
                            // Wrapped in a chooser so the user picks which app sends the message.
                            startActivity(Intent.createChooser(intent, getString(R.string.safety_edit_title_for_mailer_chooser)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } else {
            AppUtil.setImageButtonEnabled(getActivity(), false, sendGroupCodeButton, R.drawable.safety_edit_send_group_code_button_normal);
            sendGroupCodeButton.setOnClickListener(null);
        }
    }

    /**
     * Rebuilt from scratch on each edit of a required field: the label text is set again and the
     * listener is replaced or cleared.
     */
    private void updateDoneButtonState() {
        LinearLayout navigationView = (LinearLayout)view.findViewById(R.id.navigation);
        View rightButton = navigationView.findViewById(R.id.right_button);
        TextView rightButtonText = (TextView)rightButton.findViewById(android.support.v4.R.id.title);
        rightButtonText.setText(getString(R.string.safety_edit_navigation_right_label));

        if (!isCompletedRequiredElements()) {
            rightButtonText.setTextColor(getResources().getColor(R.color.light_gray));
            // With no listener, taps on the grayed button do nothing.
            rightButton.setOnClickListener(null);

        } else {
            rightButtonText.setTextColor(getResources().getColor(R.color.blue));
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Names are saved as typed. Alternate names are only written when non-empty,
                    // so emptying one keeps the value stored earlier.
                    UserDefaults.getInstance().setSafetyFamilyName(familyName.getText().toString());
                    UserDefaults.getInstance().setSafetyGivenName(givenName.getText().toString());
                    if (alternateFamilyName.getText() != null && alternateFamilyName.getText().length() != 0) {
                        UserDefaults.getInstance().setSafetyAlternateFamilyName(alternateFamilyName.getText().toString());
                    }
                    if (alternateGivenName.getText() != null && alternateGivenName.getText().length() != 0) {
                        UserDefaults.getInstance().setSafetyAlternateGivenName(alternateGivenName.getText().toString());
                    }
                    // RadioGroup reports -1 when nothing is checked; only the ids of the two
                    // gender buttons change the stored value.
                    if (genderId != -1) {
                        if (genderId == R.id.gender_male) {
                            UserDefaults.getInstance().setSafetySex(0);
                        }
                        if (genderId == R.id.gender_female) {
                            UserDefaults.getInstance().setSafetySex(1);
                        }
                    }

                    // Back page
                    AppConfig.getInstance().getMainActivity().onBackPressed();
                    // Called after popping so the enroll screen opens on top of the page
                    // underneath, receiving the section and place that came with the arguments.
                    if (willCallbackPresentSafetyEnroll) {
                        AppConfig.getInstance().getMainActivity().
                                presentSafetyEnroll(false, sectionString, place);
                    }
                }
            });
        }
    }

    /**
     * The null checks cover calls made before setupForm has assigned the fields; empty text in
     * either required field also returns false.
     */
    private boolean isCompletedRequiredElements() {
        if (familyName == null || givenName == null) {
            return false;
        }

        if (familyName.getText() == null || familyName.getText().length() == 0) {
            return false;
        }

        if (givenName.getText() == null || givenName.getText().length() == 0) {
            return false;
        }

        return true;
    }

    private String getNameForMailComposer() {
        // Returns null only when the required fields are incomplete; the send handler checks
        // first, so it never sees null.
        if (!isCompletedRequiredElements()) { return null; }

        // Family name first, then a space, then the given name: "Yamada" and "Taro" give "Yamada
        // Taro".
        return familyName.getText() + " " + givenName.getText();
    }

    private void createGroupCode() {
        String previousGroupCode = UserDefaults.getInstance().getSafetyGroupCode();
        // The candidate code is AppUtil.MD5000 applied to the stored UUID.
        String groupCode = AppUtil.MD5000(UserDefaults.getInstance().getUUID());

        // Only a different, already stored code prompts for confirmation; with no stored code, or
        // an identical result, it is enrolled directly.
        if (previousGroupCode != null && !previousGroupCode.equals(groupCode)) {
            presentOverwriteGroupCodeAlert(groupCode);

        } else {
            enrollGroupCode(groupCode);
        }
    }

    private void enrollGroupCode(String groupCode) {
        UserDefaults.getInstance().setSafetyGroupCode(groupCode);
        // Rebuilding the form shows the new code and refreshes the send button. Each field with a
        // stored value is set back to it, which replaces any unsaved edits.
        setupForm();
    }

    //--------------------------------------------------------------------------------
    // Alert
    //--------------------------------------------------------------------------------
    private LinearLayout alert;

    /**
     * The alert is added to the activity's content frame, so it overlays the whole screen above
     * the fragment container; the alert field keeps the reference that hideAlert needs to remove
     * it.
     */
    private void presentOverwriteGroupCodeAlert(final String groupCode) {
        alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.safety_edit_overwrite_group_code_alert, null);

        Button changeButton = (Button)alert.findViewById(R.id.change_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The alert is hidden before anything else because
                // presentOverwrittenGroupCodeAlert reassigns the alert field; without this the
                // first overlay would stay on screen untracked.
                SafetyEditFragment.this.hideAlert();
                clearReceivedGroupCode();
                enrollGroupCode(groupCode);
                // Shown after enrollGroupCode so the confirmation appears over the form that
                // already displays the new code.
                presentOverwrittenGroupCodeAlert();
            }
        });

        Button cancelButton = (Button)alert.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SafetyEditFragment.this.hideAlert();
                // Cancelling keeps the stored code; clearing the received code stops onResume from
                // showing this alert again.
                clearReceivedGroupCode();
            }
        });

        FrameLayout mainFrameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        mainFrameLayout.addView(alert);
    }

    /**
     * Marks the pending received code as answered, in both the field and the arguments.
     */
    private void clearReceivedGroupCode() {
        // onCreateView reads the arguments again when the view is recreated, so the key goes too.
        receivedGroupCode = null;
        if (getArguments() != null) {
            getArguments().remove("received_group_code");
        }
    }

    private void presentOverwrittenGroupCodeAlert() {
        alert = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.safety_edit_overwritten_group_code_alert, null);

        // Confirming pops the page without reopening the enroll screen, unlike the back and done
        // paths.
        Button okButton = (Button)alert.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide alert
                SafetyEditFragment.this.hideAlert();

                // Back page
                AppConfig.getInstance().getMainActivity().onBackPressed();
            }
        });

        FrameLayout mainFrameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        mainFrameLayout.addView(alert);
    }

    public void hideAlert() {
        // Does nothing when no alert is showing, so onPause and repeated taps can call it freely.
        if (alert == null) { return; }

        FrameLayout mainFrameLayout = (FrameLayout)getActivity().findViewById(android.R.id.content);
        mainFrameLayout.removeView(alert);
        // Clearing the reference makes the next call return early instead of removing an alert
        // twice.
        alert = null;
    }

    //--------------------------------------------------------------------------------
    // TextWatcher
    //--------------------------------------------------------------------------------
    private TextWatcher textWatcher = new TextWatcher() {
        // The watcher is a field initializer, so it already exists when setupForm attaches it;
        // nothing happens before or after a change.
        public void beforeTextChanged(CharSequence s, int start, int count, int after){
        }

        // Every keystroke in either required field refreshes both buttons, since both depend on
        // isCompletedRequiredElements.
        public void onTextChanged(CharSequence s, int start, int before, int count){
            SafetyEditFragment.this.updateSendGroupCodeButtonState();
            SafetyEditFragment.this.updateDoneButtonState();
        }

        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Connectivity changes are ignored by this page.
     */
    @Override
    public void sendNetworkConnectivityChangedFlagToFirstFragment(boolean connected) {

    }
}
