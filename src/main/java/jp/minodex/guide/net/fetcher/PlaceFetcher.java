/*
 * Loads places around a location, or from a GeographyItem's link, and hands the JSON response to a
 * HomeFragment or PlaceMapFragment. For a location, a URL is built from location, radius, filter
 * string and exclude flag and fetched on a new thread. The response is parsed with Gson: its
 * places are written to the local database on another thread while the fragment is updated through
 * handler. When no places come back and the response's nearBy value is positive, the request is
 * repeated with nearBy as the radius. The fields keep the latest location request's values for the
 * GeographyItem path, whose answer carries none of its own.
 */
package jp.minodex.guide.net.fetcher;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.google.gson.Gson;

import java.util.List;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.json.minodex.Additional;
import jp.minodex.core.json.minodex.Place;
import jp.minodex.core.json.minodex.PlaceResponse;
import jp.minodex.core.net.Fetcher;
import jp.minodex.core.net.HttpClient;
import jp.minodex.core.net.URLStringFactory;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.guide.fragment.HomeFragment;
import jp.minodex.guide.fragment.PlaceMapFragment;
import jp.minodex.guide.list.item.GeographyItem;

public class PlaceFetcher extends Fetcher {

    private Location location;
    /**
     * Defaults to true, the value fetch(Location) passes; fetch(GeographyItem) reads it as the
     * last location request left it.
     */
    private boolean isExclude = true;
    private String filterString;

    public PlaceFetcher(Fragment fragment) {
        super(fragment);
    }

    @Override
    public void fetch() {
        fetch(CoreLocationManager.getInstance().getLocation());
    }

    public void fetch(Location location) {
        // Uses the radius stored in UserDefaults, excludes, and the default filter through the
        // overloads below.
        fetch(location, UserDefaults.getInstance().getRadius(), true);
    }

    public void fetch(Location location, boolean isExclude) {
        fetch(location, UserDefaults.getInstance().getRadius(), isExclude);
    }

    public void fetch(Location location, int radius, boolean isExclude) {
        // "6,9" contains both "6" and "9", so with isExclude true a non-empty answer goes to
        // setPlaces rather than to the add methods.
        fetch(location, radius, isExclude, "6,9");
    }

    public void fetch(Location location, boolean isExclude, String filterString) {
        fetch(location, UserDefaults.getInstance().getRadius(), isExclude, filterString);
    }

    public void fetch(Location location, int radius, boolean isExclude, String filterString) {
        if (AppConfig.getInstance().getMainActivity() != null && AppConfig.getInstance().getMainActivity().getGcmIntent() != null) {
            return;
        }
        // The fields keep the most recent call's values for fetch(GeographyItem); the answer to
        // this request is handled with this call's own values, since requests overlap.
        this.location = location;
        this.isExclude = isExclude;
        this.filterString = filterString;
        // A latitude or longitude of zero or below ends the call before the indicator shows or
        // fetchFailure runs, so the fragment sees no change; for example 35.6 with 0.0 makes no
        // request, though the fields are already updated.
        if (this.location.getLatitude() <= 0 || this.location.getLongitude() <= 0) {
            return;
        }

        presentIndicator();
        try {
            final String URLString = URLStringFactory.URLStringForPlaces(this.location,
                    radius, this.filterString, this.isExclude);

            // A null URL is reported as a failure; the fragment is first marked as having places
            // so that the indicator checks of the other fetchers can pass.
            if (URLString == null) {
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).setHasPlaces(true);
                }
                if (fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment) fragment).setHasPlaces(true);
                }
                fetchFailure(new Exception("URLString is null."));
                // Every failure path in this class hides the indicator through handler rather than
                // on the calling thread.
                handler.post(this::hideIndicator);
                return;
            }
            Log.e(AppUtil.getTag(), URLString);

            // The lambda captures this call's parameters, not the fields, so a later fetch that
            // overwrites the fields does not change how this response is handled.
            new Thread(() -> {
                try {
                    String response = HttpClient.getString(URLString);
                    // An exception from parsing or from the nearBy retry inside fetchSuccess also
                    // lands in the catch below and is reported through fetchFailure.
                    fetchSuccess(response, location, isExclude, filterString);
                }
                catch (Exception e) {
                    if (fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).setHasPlaces(true);
                    }
                    if (fragment instanceof PlaceMapFragment) {
                        ((PlaceMapFragment) fragment).setHasPlaces(true);
                    }
                    fetchFailure(e);
                    handler.post(this::hideIndicator);
                }
            }).start();
        }
        catch (Exception e) {
            // Exceptions while building the URL or starting the thread take the same failure steps
            // as a null URL.
            if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).setHasPlaces(true);
            }
            if (fragment instanceof PlaceMapFragment) {
                ((PlaceMapFragment) fragment).setHasPlaces(true);
            }
            fetchFailure(e);
            handler.post(this::hideIndicator);
        }
    }

    /**
     * Requests the item's href as it stands; the answer is handled with the location and isExclude
     * left by the last location request and with filterString reset to "6,9".
     */
    public void fetch(GeographyItem geographyItem) {
        if (geographyItem.getHref() == null) {
            return;
        }
        // With "6,9" and the default isExclude of true, the answer reaches setPlaces.
        filterString = "6,9";
        presentIndicator();

        try {
            String href = geographyItem.getHref();

            if (href == null) {
                if (fragment instanceof HomeFragment) {
                    ((HomeFragment) fragment).setHasPlaces(true);
                }
                if (fragment instanceof PlaceMapFragment) {
                    ((PlaceMapFragment) fragment).setHasPlaces(true);
                }
                fetchFailure(new Exception("URLString is null."));
                handler.post(this::hideIndicator);
                return;
            }
            Log.e(AppUtil.getTag(), href);

            new Thread(() -> {
                try {
                    String response = HttpClient.getString(href);
                    fetchSuccess(response);
                } catch (Exception e) {
                    // A download error here calls fetchFailure and hideIndicator without
                    // setHasPlaces, unlike the null-href and outer catch paths.
                    fetchFailure(e);
                    handler.post(this::hideIndicator);
                }
            }).start();
        } catch (Exception e) {
            if (fragment instanceof HomeFragment) {
                ((HomeFragment) fragment).setHasPlaces(true);
            }
            if (fragment instanceof PlaceMapFragment) {
                ((PlaceMapFragment) fragment).setHasPlaces(true);
            }
            fetchFailure(e);
            handler.post(this::hideIndicator);
        }
    }

    @Override
    public void fetchSuccess(String response) {
        // Reached from the GeographyItem path, so it reads the fields, which hold the latest
        // location request's values.
        fetchSuccess(response, this.location, this.isExclude, this.filterString);
    }

    /**
     * The answer to a request made with these values.
     */
    private void fetchSuccess(String response, Location location, boolean isExclude, String filterString) {
        // The database write starts on its own thread and runs alongside the parsing and fragment
        // update below; its outcome does not affect them.
        savePlaces(response);

        PlaceResponse placeResponse = new Gson().fromJson(response, PlaceResponse.class);
        if (placeResponse.getPlaces().size() <= 0) {
            // nearBy is parsed with Integer.valueOf, so a value that is not a number throws and is
            // reported through fetchFailure by the calling fetch.
            Integer nearBy = Integer.valueOf(placeResponse.getNearBy());
            if (nearBy > 0) {
                Log.e(AppUtil.getTag(), "Search again using \"nearby\"(" + nearBy + ").");

                // A non-excluding request whose filter contains "9" does not retry: the indicator
                // is hidden, a HomeFragment's toggleAED is called and a long toast is shown on the
                // main activity.
                if (!isExclude && filterString.contains("9")) {
                    handler.post(() -> {
                        if (fragment instanceof HomeFragment) {
                            ((HomeFragment) fragment).hideMapIndicator();
                            ((HomeFragment) fragment).toggleAED();
                        }
                        if (fragment instanceof PlaceMapFragment) {
                            ((PlaceMapFragment) fragment).hideIndicator();
                        }
                        Toast.makeText(AppConfig.getInstance().getMainActivity(),
                                "現在、登録情報は見つかりませんでした。", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                // The retry is posted to the main thread and reuses the request's location, isExclude
                // and filterString. It repeats until places arrive or nearBy is zero or below.
                handler.post(() -> fetch(location, nearBy.intValue(), isExclude, filterString));
            } else {
                // With nearBy zero or negative there is no wider radius to try, so the indicator
                // is hidden directly, skipping the flag checks in hideIndicator.
                Log.e(AppUtil.getTag(), "Can't search again using \"nearby\"(" + nearBy + ").");
                handler.post(() -> {
                    if (fragment instanceof HomeFragment) {
                        ((HomeFragment) fragment).hideMapIndicator();
                    }
                    if (fragment instanceof PlaceMapFragment) {
                        ((PlaceMapFragment) fragment).hideIndicator();
                    }
                });
            }
        }
        else {
            handler.post(() -> {
                // hideIndicator runs before the isAdded and empty-filter checks, so the indicator
                // is updated even when the response is then dropped.
                hideIndicator();
                if (!fragment.isAdded()) {
                    return;
                }
                // The receiving method depends on isExclude and the filter: with isExclude false,
                // "6" adds yellow places and "9" adds AED places, so "6,9" calls both; with
                // isExclude true only a filter containing both digits calls setPlaces, so "6"
                // alone reaches no method.
                if (filterString == null || filterString.length() == 0) return;
                if (fragment instanceof HomeFragment) {
                    if (!isExclude && filterString.contains("6")) {
                        ((HomeFragment) fragment).addYellowPlaces(response);
                    }
                    if (!isExclude && filterString.contains("9")) {
                        ((HomeFragment) fragment).addAEDPlaces(response);
                    }
                    if (isExclude && filterString.contains("6") && filterString.contains("9")) {
                        ((HomeFragment) fragment).setPlaces(response);
                    }
                }
                if (fragment instanceof PlaceMapFragment) {
                    if (!isExclude && filterString.contains("6")) {
                        ((PlaceMapFragment) fragment).addYellowPlaces(response);
                    }
                    if (!isExclude && filterString.contains("9")) {
                        ((PlaceMapFragment) fragment).addAEDPlaces(response);
                    }
                    if (isExclude && filterString.contains("6") && filterString.contains("9")) {
                        ((PlaceMapFragment) fragment).setPlaces(response);
                    }
                }
            });
        }
    }

    /**
     * Upserts each place and its additional entries in one transaction on a new thread; if any
     * step throws, the error is logged and setTransactionSuccessful is skipped, so endTransaction
     * does not commit this response's writes.
     */
    private void savePlaces(final String response) {
        if (response == null) {
            return;
        }
        new Thread(() -> {
            ActiveAndroid.beginTransaction();

            try {
                PlaceResponse placeResponse = (new Gson()).fromJson(response, PlaceResponse.class);
                for (Place place : placeResponse.getPlaces()) {
                    // An existing row is matched on latitude, longitude, title and annotationImage
                    // together; the first match is updated, otherwise a new row is created, so a
                    // repeated response adds no duplicate for the same four values.
                    List<jp.minodex.guide.db.Place> dbPlaces = new Select().from(jp.minodex.guide.db.Place.class)
                            .where("latitude = ? and longitude = ? and title = ? and annotationImage = ?",
                                    place.getLatitude(),
                                    place.getLongitude(),
                                    place.getTitle(),
                                    place.getAnnotationImage())
                            .limit(1)
                            .execute();

                    jp.minodex.guide.db.Place dbPlace;
                    if (dbPlaces.size() == 0) {
                        dbPlace = new jp.minodex.guide.db.Place();
                    }
                    else {
                        dbPlace = dbPlaces.get(0);
                    }

                    // Every column, identifier included, is overwritten from the response, so a
                    // matched row takes the newest values.
                    dbPlace.identifier = place.getId();
                    dbPlace.latitude = place.getLatitude();
                    dbPlace.longitude = place.getLongitude();
                    dbPlace.altitude = place.getAltitude();
                    dbPlace.title = place.getTitle();
                    dbPlace.zipCode = place.getZipCode();
                    dbPlace.address = place.getAddress();
                    dbPlace.tel = place.getTel();
                    dbPlace.facility = place.getFacility();
                    dbPlace.facilityType = place.getFacilityType();
                    dbPlace.href = place.getHref();
                    dbPlace.storm_level = place.getStorm_level();
                    dbPlace.strom_level = place.getStrom_level();
                    dbPlace.tsunami_level = place.getTsunami_level();
                    dbPlace.annotationId = place.getAnnotationId();
                    dbPlace.annotationImage = place.getAnnotationImage();
                    dbPlace.equipment = place.getEquipment();
                    dbPlace.save();

                    if (place.getAdditional() != null && place.getAdditional().size() > 0) {
                        for (Additional additional : place.getAdditional()) {
                            // Additional rows are matched on title and description alone, so an
                            // existing pair saved under another place is found and pointed to this
                            // dbPlace.
                            List<jp.minodex.guide.db.Additional> dbAdditionals = new Select().from(jp.minodex.guide.db.Additional.class)
                                    .where("title = ? and description = ?",
                                            additional.getTitle(),
                                            additional.getDescription())
                                    .limit(1)
                                    .execute();

                            jp.minodex.guide.db.Additional dbAdditional;
                            if (dbAdditionals.size() == 0) {
                                dbAdditional = new jp.minodex.guide.db.Additional();
                            }
                            else {
                                dbAdditional = dbAdditionals.get(0);
                            }

                            dbAdditional.title = additional.getTitle();
                            dbAdditional.description = additional.getDescription();
                            dbAdditional.place = dbPlace;
                            dbAdditional.save();
                        }
                    }
                }
                // Reached only when every place and additional entry was saved without an
                // exception.
                ActiveAndroid.setTransactionSuccessful();
            }
            catch (Exception e) {
                Log.e(AppUtil.getTag(), "Exception occured.", e);
            }
            finally {
                ActiveAndroid.endTransaction();
            }
        }).start();
    }

    /**
     * Shows the same indicator for each fragment type as LabelFetcher does.
     */
    @Override
    public void presentIndicator() {
        if (fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).presentMapIndicator();
        }
        if (fragment instanceof PlaceMapFragment) {
            ((PlaceMapFragment) fragment).presentIndicator();
        }
    }

    @Override
    public void hideIndicator() {
        if (fragment instanceof HomeFragment) {
            // A HomeFragment's indicator hides once elevation and label are both reported, or at
            // once when AppConfig has no hostname.
            if ((((HomeFragment) fragment).hasElevation() && ((HomeFragment) fragment).hasLabel()) || AppConfig.getInstance().getHostname() == null) {
                ((HomeFragment) fragment).hideMapIndicator();
            }
        }
        if (fragment instanceof PlaceMapFragment) {
            // A PlaceMapFragment has no hostname fallback and waits for both elevation and label.
            if (((PlaceMapFragment) fragment).hasElevation() && ((PlaceMapFragment) fragment).hasLabel()) {
                ((PlaceMapFragment) fragment).hideIndicator();
            }
        }
    }
}
