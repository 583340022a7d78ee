/*
 * Downloads a search result document for a SafetySearchFragment and turns it into a
 * PersonFinderResponse that the fragment shows. fetch reads the URL from the fragment, shows the
 * indicator and downloads on a new worker thread, which then calls fetchSuccess, so all parsing
 * happens off the main thread. fetchSuccess first scans the XML for a person start tag, then
 * converts the XML to JSON and builds the model through generateResponse, getPersons, getPerson,
 * getNotes and getNote, each level calling the next. Every fragment update goes through
 * handler.post, and the public methods do nothing unless the fragment is a SafetySearchFragment.
 */
package jp.minodex.guide.net.fetcher;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.google.component.Note;
import jp.minodex.core.json.google.component.Person;
import jp.minodex.core.json.google.component.Pfif;
import jp.minodex.core.json.google.response.PersonFinderResponse;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.guide.fragment.SafetySearchFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;
import org.xmlpull.v1.XmlPullParser;

public class SafetySearchFetcher extends Fetcher {

    /**
     * When true, getPerson keeps only persons whose family name equals the safety group code
     * stored in UserDefaults. It is unboxed there, so assign it before a response containing
     * persons is parsed.
     */
    public Boolean isGroupCode;

    public SafetySearchFetcher(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void fetch() {

        // Other fragment types have no URL source or result view here, so the call ends without
        // reporting anything.
        if (!(this.fragment instanceof SafetySearchFragment)) return;

        final String urlString = ((SafetySearchFragment)this.fragment).getURLString();

        // Without a URL no thread starts; the failure is reported at once and hiding the indicator
        // is posted to the handler.
        if (urlString == null) {
            this.fetchFailure(new Exception("URLString is null."));
            this.handler.post(this::hideIndicator);
            return;
        }

        Log.e(AppUtil.getTag(), "" + urlString);

        this.presentIndicator();
        // The download blocks, so it runs on its own thread; fetchSuccess is called on that same
        // thread, and a download error reports failure and posts the indicator hide.
        new Thread(() -> {
            try {
                String string = HttpClient.getString(urlString);
                this.fetchSuccess(string);
            } catch (Exception exception) {
                this.fetchFailure(exception);
                this.handler.post(this::hideIndicator);
            }
        }).start();

    }

    @Override
    public void fetchSuccess(String data) {

        if (!(this.fragment instanceof SafetySearchFragment)) return;

        Boolean isPersonExistInPfif = false;
        try {
            // The org.json XML converter keeps prefixed names as keys, such as "pfif:pfif", and
            // turns repeated sibling elements into a JSONArray but a single one into a JSONObject,
            // which is why getPersons and getNotes try both forms. A malformed document throws
            // here and lands in the catch below.
            JSONObject object = XML.toJSONObject(data);

            /**
             * PFIF内にpersonが存在するかチェック
             */
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(data));
            int eventType = parser.getEventType();
            // Walks the parser events until the first start tag named exactly person or the end of
            // the document; the flag then decides between a result list and the no-result view.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                Log.e(AppUtil.getTag(), "" + parser.getName());
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("person")) {
                    isPersonExistInPfif = true;
                    break;
                }
                eventType = parser.next();
            }

            if (isPersonExistInPfif) {

                // The model is built on the worker thread; only hiding the indicator and handing
                // the response to the fragment are posted to the handler.
                final PersonFinderResponse response = this.generateResponse(object);
                this.handler.post(() -> {
                    this.hideIndicator();
                    ((SafetySearchFragment)this.fragment).setSearchResult(response);
                });

            } else {

                Log.e(AppUtil.getTag(), "K");
                // No matching tag, so the fragment shows its empty state instead of a list.
                this.handler.post(() -> {
                    this.hideIndicator();
                    Log.e(AppUtil.getTag(), "L");
                    ((SafetySearchFragment)this.fragment).presentNoSearchResult();
                });

            }

        } catch (Exception exception) {
            // Any error from the converter, the pull parser or the model building is reported and
            // the indicator is hidden.
            this.fetchFailure(exception);
            this.handler.post(this::hideIndicator);
        }

    }

    @Override
    public void presentIndicator() {
        if (!(this.fragment instanceof SafetySearchFragment)) return;
        ((SafetySearchFragment)this.fragment).presentIndicator();
    }

    @Override
    public void hideIndicator() {
        if (!(this.fragment instanceof SafetySearchFragment)) return;
        ((SafetySearchFragment)this.fragment).hideIndicator();
    }

    /**
     * JSONObjectからレスポンスモデルを生成
     * @param object JSONObject
     * @return PersonFinderResponseModel
     */
    private PersonFinderResponse generateResponse(JSONObject object) {

        PersonFinderResponse response = new PersonFinderResponse();

        Pfif pfif;
        try {

            // Expects the root element pfif:pfif with an xmlns:pfif attribute; a missing root,
            // attribute or person throws into the catch below.
            JSONObject object1 = object.getJSONObject("pfif:pfif");
            String xmlns = object1.getString("xmlns:pfif");
            List<Person> persons = this.getPersons(object1);

            pfif = new Pfif();
            pfif.setXmlns(xmlns);
            pfif.setPersons(persons);
            response.setPfif(pfif);

        } catch (Exception exception) {
            // On failure the fragment is told, via the handler, that the result is invalid, and
            // null goes back to the caller.
            this.fetchFailure(exception);
            this.handler.post(((SafetySearchFragment)this.fragment)::presentInvalidSearchResult);
            return null;
        }

        return response;

    }

    /**
     * JSONObjectからPersonModelの配列を生成
     * @param object JSONObject
     * @return List<Person>
     * @throws Exception
     */
    private List<Person> getPersons(JSONObject object) throws Exception {

        List<Person> persons = new ArrayList<>();

        Person person;
        try {

            // Several pfif:person elements arrive as a JSONArray; if the key holds a single object
            // instead, getJSONArray throws and the catch retries it as one JSONObject.
            JSONArray array = object.getJSONArray("pfif:person");
            for (int i = 0; i < array.length(); i++) {
                person = this.getPerson((JSONObject)array.get(i));
                // getPerson returns null for persons rejected by the group code filter, so those
                // are left out of the list.
                if (person != null) persons.add(person);
            }

        } catch (Exception exception) {

            Log.e(AppUtil.getTag(), exception.getMessage() == null ? "No message." : exception.getMessage());

            try {
                // Single-person fallback; if this also fails, the list cannot be built and the
                // method throws to generateResponse.
                person = this.getPerson(object.getJSONObject("pfif:person"));
                if (person != null) persons.add(person);
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), e.getMessage() == null ? "No message." : e.getMessage());
                throw new Exception("No person in pfif.");
            }

        }

        return persons;

    }

    /**
     * JSONオブジェクトからModel生成
     * @param object JSONObject
     * @return PersonModel
     * @throws Exception
     */
    private Person getPerson(JSONObject object) throws Exception {

        Person person = new Person();

        try {

            Log.e(AppUtil.getTag(), "A");
            // Group code mode compares the family name with the stored group code and drops the
            // person on a mismatch by returning null. For example, with stored code G1 a person
            // whose family name is G1 is kept and one named G2 is not.
            if (isGroupCode) {
                String groupCode = UserDefaults.getInstance().getSafetyGroupCode();
                Log.e(AppUtil.getTag(), "");
                String familyName = "";
                if (object.has("pfif:family_name")) familyName = object.getString("pfif:family_name");
                Log.e(AppUtil.getTag(), "");
                if (!familyName.equals(groupCode)) return null;
            }
            // Each field falls back to an empty string when its key is absent, so the setters
            // below never receive null.
            String entryDate = "";
            if (object.has("pfif:entry_date")) entryDate = object.getString("pfif:entry_date");
            String sourceDate = "";
            if (object.has("pfif:source_date")) sourceDate = object.getString("pfif:source_date");
            String fullName = "";
            if (object.has("pfif:full_name")) fullName = object.getString("pfif:full_name");
            String description = "";
            if (object.has("pfif:description")) description = object.getString("pfif:description");
            String authorName = "";
            if (object.has("pfif:author_name")) authorName = object.getString("pfif:author_name");
            String sex = "";
            if (object.has("pfif:sex")) sex = object.getString("pfif:sex");
            String expiryDate = "";
            if (object.has("pfif:expiry_date")) expiryDate = object.getString("pfif:expiry_date");
            String familyName = "";
            if (object.has("pfif:family_name")) familyName = object.getString("pfif:family_name");
            String personRecordId = "";
            if (object.has("pfif:person_record_id")) personRecordId = object.getString("pfif:person_record_id");
            String alternateNames = "";
            if (object.has("pfif:alternate_names")) alternateNames = object.getString("pfif:alternate_names");
            String age = "";
            if (object.has("pfif:age")) age = object.getString("pfif:age");
            String dateOfBirth = "";
            if (object.has("pfif:date_of_birth")) dateOfBirth = object.getString("pfif:date_of_birth");
            String homeCountry = "";
            if (object.has("pfif:home_country")) homeCountry = object.getString("pfif:home_country");
            String homeNeighborhood = "";
            if (object.has("pfif:home_neighborhood")) homeNeighborhood = object.getString("pfif:home_neighborhood");
            String homePostalCode = "";
            if (object.has("pfif:home_postal_code")) homePostalCode = object.getString("pfif:home_postal_code");
            String homeState = "";
            if (object.has("pfif:home_state")) homeState = object.getString("pfif:home_state");
            String homeCity = "";
            if (object.has("pfif:home_city")) homeCity = object.getString("pfif:home_city");
            String homeStreet = "";
            if (object.has("pfif:home_street")) homeStreet = object.getString("pfif:home_street");
            String photoUrl = "";
            if (object.has("pfif:photo_url")) photoUrl = object.getString("pfif:photo_url");

            person.setEntryDate(entryDate);
            person.setSourceDate(sourceDate);
            person.setFullName(fullName);
            person.setDescription(description);
            person.setAuthorName(authorName);
            person.setSex(sex);
            person.setExpiryDate(expiryDate);
            person.setFamilyName(familyName);
            person.setPersonRecordId(personRecordId);
            person.setAlternateNames(alternateNames);
            person.setAge(age);
            person.setDateOfBirth(dateOfBirth);
            person.setHomeCountry(homeCountry);
            person.setHomeNeighborhood(homeNeighborhood);
            person.setHomePostalCode(homePostalCode);
            person.setHomeState(homeState);
            person.setHomeCity(homeCity);
            person.setHomeStreet(homeStreet);
            person.setPhotoUrl(photoUrl);

        } catch (Exception exception) {
            // Logs and rethrows; inside the loop in getPersons this sends control to its
            // single-object fallback, which then fails on the array too, so one bad person fails
            // the whole response.
            Log.e(AppUtil.getTag(), exception.getMessage() == null ? "No message." : exception.getMessage());
            throw exception;
        }

        try {
            // Notes are read in their own try, and a failure there is ignored, so the person is
            // still returned with its notes left unset.
            List<Note> notes = this.getNotes(object);
            person.setNotes(notes);
        } catch (Exception exception) {
            // A person without notes is still a valid result
        }

        return person;

    }

    /**
     * JSONObjectからNoteModelの配列を生成
     * @param object JSONObject
     * @return List<Note>
     * @throws Exception
     */
    private List<Note> getNotes(JSONObject object) throws Exception {

        List<Note> notes = new ArrayList<>();

        try {

            // Same array-or-single handling as getPersons: several pfif:note children form a
            // JSONArray, one forms a JSONObject handled by the catch.
            JSONArray objects = object.getJSONArray("pfif:note");
            for (int i = 0; i < objects.length(); i++) notes.add(this.getNote((JSONObject)objects.get(i)));

        } catch (Exception exception) {

            Log.e(AppUtil.getTag(), exception.getMessage() == null ? "No message." : exception.getMessage());

            try {
                notes.add(this.getNote(object.getJSONObject("pfif:note")));
            } catch (Exception e) {
                Log.e(AppUtil.getTag(), e.getMessage() == null ? "No message." : e.getMessage());
                // Neither form exists; getPerson catches this and leaves the person without notes.
                throw new Exception("No note in pfif.");
            }

        }

        return notes;

    }

    /**
     * JSONオブジェクトからModel生成
     * @param object JSONObject
     * @return NoteModel
     * @throws Exception
     */
    private Note getNote(JSONObject object) throws Exception {

        Note note = new Note();

        try {

            // Same empty-string defaults as getPerson, since any note field may be absent.
            String entryDate = "";
            if (object.has("pfif:entry_date")) entryDate = object.getString("pfif:entry_date");
            String sourceDate = "";
            if (object.has("pfif:source_date")) sourceDate = object.getString("pfif:source_date");
            String lastKnownLocation = "";
            if (object.has("pfif:last_known_location")) lastKnownLocation = object.getString("pfif:last_known_location");
            String text = "";
            if (object.has("pfif:text")) text = object.getString("pfif:text");
            String authorName = "";
            if (object.has("pfif:author_name")) authorName = object.getString("pfif:author_name");
            String personRecordId = "";
            if (object.has("pfif:person_record_id")) personRecordId = object.getString("pfif:person_record_id");
            String noteRecordId = "";
            if (object.has("pfif:note_record_id")) noteRecordId = object.getString("pfif:note_record_id");
            String photoUrl = "";
            if (object.has("pfif:photo_url")) photoUrl = object.getString("pfif:photo_url");

            note.setEntryDate(entryDate);
            note.setSourceDate(sourceDate);
            note.setLastKnownLocation(lastKnownLocation);
            note.setText(text);
            note.setAuthorName(authorName);
            note.setPersonRecordId(personRecordId);
            note.setNoteRecordId(noteRecordId);
            note.setPhotoUrl(photoUrl);

        } catch (Exception exception) {
            Log.e(AppUtil.getTag(), exception.getMessage() == null ? "No message." : exception.getMessage());
            // Rethrown so the failure reaches getNotes and then getPerson, which drops only the
            // notes.
            throw exception;
        }

        return note;

    }

}
