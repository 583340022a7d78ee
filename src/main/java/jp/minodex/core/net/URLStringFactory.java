/*
 * Builds the request URL strings the app uses: its own backend's token, area, shelter, push, PSN
 * and hazard endpoints, plus Google geocoding, directions, static map, elevation and person-finder
 * endpoints. Most builders read the hostname from the AppConfig singleton and return null while it
 * is unset, so callers must handle a null result. Free-text path segments are encoded in UTF-8
 * with URLEncoder, and each '+' is then turned into "%20", because URLEncoder uses form encoding
 * where a space becomes '+'. Page sizes come from UserDefaults. The PSN and hazard builders get
 * their scheme and host from APIScheme and APIHostname, so debug builds can switch to a substitute
 * server.
 */
package jp.minodex.core.net;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.minodex.core.application.AppConfig;
import jp.minodex.core.application.AppUtil;
import jp.minodex.core.application.UserDefaults;
import jp.minodex.core.map.Filter;
import jp.minodex.core.sensor.CoreLocationManager;
import jp.minodex.disaster.otsu.R;

import org.apache.commons.lang3.StringUtils;

public class URLStringFactory {
	
	/**
	 * Returns null until a hostname is configured; otherwise returns the Twitter token endpoint on
	 * that host.
	 */
	public static String URLForTwitter() {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		return String.format("https://%s/token-api/twitter", AppConfig.getInstance().getHostname());
	}
	
	public static String URLStringForDeletingDeviceToken() {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		return String.format("https://%s/token-api/delete", AppConfig.getInstance()
				.getHostname());
	}

	/**
	 * Inserted right after "index" in the enrollment path, so the path reads
	 * ".../index/v/2/plat_form/android/...".
	 */
	private static String TOKEN_API_VERSION = "/v/2";
	/**
	 * Locale.US keeps %f printing '.' as the decimal separator on any device locale, and %f gives
	 * six fraction digits, e.g. 35.681236. The format ends in "city%s": a null city leaves the
	 * path ending in "/city", and a non-null city adds "/" plus the encoded name. prefecture and
	 * latLng are used without null checks.
	 */
	public static String URLStringForEnrollingDeviceToken(String deviceToken, LatLng latLng, String prefecture, String city) {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		
		try {
			return String.format(Locale.US, "https://%s/token-api/index%s/plat_form/android/device_token/%s/lat/%f/lng/%f/prefecture/%s/city%s",
					AppConfig.getInstance().getHostname(), TOKEN_API_VERSION, deviceToken, latLng.latitude, latLng.longitude,
					URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
					(city != null ? "/" + URLEncoder.encode(city, "utf-8").replace("+", "%20") : ""));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset that every Java platform must support, so this branch only covers
			// the checked exception's signature.
			return null;
		}
	}

	/**
	 * Takes the host as an argument instead of reading it from AppConfig.
	 */
	public static String URLStringForHostnameDetecting(String hostname) {
		return String.format("https://%s", hostname);
	}

	/**
	 * Version segment shared by the shelter, local, agreement and privacy builders.
	 */
	private static String API_VERSION = "/v/3";
	public static String URLStringForInitialGeography() {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		// The first page is fixed at limit 50 and page 1, not the UserDefaults limit. The language
		// segment between host and version is empty.
		return String.format("https://%s%s%s/local/index/limit/50/page/1",
				AppConfig.getInstance().getHostname(), getPreferedLanguageForURL(), API_VERSION);
	}
	
	/**
	 * A base equal to the initial geography URL already carries its limit and page, so it is
	 * returned unchanged. Any other base gets "/limit/<user limit>/page/<page>" appended; for
	 * example, a base ending "/keyword/x" with limit 20 and page 2 becomes
	 * ".../keyword/x/limit/20/page/2". baseURLString must be non-null because equals is called on
	 * it.
	 */
	public static String URLStringForPage(String baseURLString, int page) {
		if (baseURLString.equals(URLStringForInitialGeography())) {
			return baseURLString;
		} else {
			return String.format("%s/limit/%d/page/%d",
					baseURLString,
					UserDefaults.getInstance().getLimit(),
					page);
		}
	}
	
	public static List<String> languagesForAPI = Lists.newArrayList("ja", "en", "ko", "zh-Hans", "zh-Hant");
	/**
	 * Returns an empty string, so every URL that includes it has nothing between the host and the
	 * version segment.
	 */
	public static String getPreferedLanguageForURL() {
		return "";
	}
	
	private static String AREA_API_VERSION = "/v/1";
	/**
	 * Needs both a hostname and a prefecture. A null city ends the path at "/city" with no value;
	 * otherwise the encoded city follows. The limit comes from UserDefaults and the page is always
	 * 1.
	 */
	public static String URLStringForRegionalInfo(String prefecture, String city) {
		if (AppConfig.getInstance().getHostname() == null ||
				prefecture == null) {
			return null;
		}
		
		if (city == null) {
			try {
				return String.format("https://%s/area-api/index%s/page/1/limit/%d/prefecture/%s/city",
						AppConfig.getInstance().getHostname(), AREA_API_VERSION, UserDefaults.getInstance().getLimit(),
						URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		} else {
			try {
				return String.format("https://%s/area-api/index%s/page/1/limit/%d/prefecture/%s/city/%s",
						AppConfig.getInstance().getHostname(), AREA_API_VERSION, UserDefaults.getInstance().getLimit(),
						URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
						URLEncoder.encode(city, "utf-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
	}
	
	/**
	 * Same prefecture and city rules as URLStringForRegionalInfo, but for the link endpoint, which
	 * takes no paging segments.
	 */
	public static String URLStringForRegionalLink(String prefecture, String city) {
		if (AppConfig.getInstance().getHostname() == null ||
				prefecture == null)
		{
			return null;
		}
		
		if (city == null) {
			try {
				return String.format("https://%s/area-api/link%s/prefecture/%s/city",
						AppConfig.getInstance().getHostname(), AREA_API_VERSION,
						URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		} else {
			try {
				return String.format("https://%s/area-api/link%s/prefecture/%s/city/%s",
						AppConfig.getInstance().getHostname(), AREA_API_VERSION,
						URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
						URLEncoder.encode(city, "utf-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		}
	}
	
	/**
	 * Spaces in the query become %20, and results are requested in Japanese.
	 */
	public static String URLStringForGoogleGeocording(String queryString) {
		try {
			return String.format("https://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true&language=ja", URLEncoder.encode(queryString, "utf-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Returns null for a null location or when either coordinate is negative, so only points with
	 * non-negative latitude and longitude produce a URL. %.7f gives seven decimals, e.g.
	 * "35.6812362,139.7671248".
	 */
	public static String URLStringForGoogleReverseGeocording(Location location) {
		if (location == null) {
			return null;
		}
		
		if (location.getLatitude() < 0.0 ||
				location.getLongitude() < 0.0) {
			return null;
		}
		
		return String.format(Locale.US, "https://maps.googleapis.com/maps/api/geocode/json?latlng=%.7f,%.7f&sensor=true&language=ja",
				location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * Uses the same null and negative-coordinate guard as the Google variant, but targets the
	 * configured host's rgeo path.
	 */
	public static String URLStringForReverseGeocoding(Location location) {
		if (location == null) {
			return null;
		}
		
		if (location.getLatitude() < 0.0 ||
				location.getLongitude() < 0.0) {
			return null;
		}
		
		return String.format(Locale.US, "https://%s/rgeo/%.7f/%.7f", AppConfig.getInstance().getHostname(), location.getLatitude(), location.getLongitude());
	}
	
	/**
	 * The origin is the current location from CoreLocationManager, and context is needed only to
	 * read the API key resource. transportation is inserted as given, without encoding.
	 */
	public static String URLStringForGoogleDirection(LatLng dlatLng, String transportation, Context context) {
		if (context == null) {
			return null;
		}
		LatLng olatLng = new LatLng(CoreLocationManager.getInstance().getLocation().getLatitude(),
				CoreLocationManager.getInstance().getLocation().getLongitude());
		return String.format(Locale.US, "https://maps.google.co.jp/maps/api/directions/json?origin=%f,%f&destination=%f,%f&mode=%s&language=ja&sensor=true&hl=ja&key=%s",
				olatLng.latitude, olatLng.longitude, dlatLng.latitude, dlatLng.longitude, transportation, context.getString(R.string.app_google_api_key));
	}
	
	/**
	 * The markers parameter embeds the pin image URL on the app host. That inner URL is
	 * percent-encoded so its colon and slashes do not break the outer query string. Negative
	 * coordinates give null, as in the reverse geocoders.
	 */
	public static String URLStringForGoogleStaticMapIcon(LatLng markerLatLng) {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		if (markerLatLng.latitude < 0.0 ||
				markerLatLng.longitude < 0.0) {
			return null;
		}
		
		try {
			return String.format(Locale.US, "https://maps.google.co.jp/maps/api/staticmap?center=%f,%f&size=184x184&zoom=18&sensor=true&language=jp&format=png&markers=icon:%s|shadow:true|%f,%f",
					markerLatLng.latitude, markerLatLng.longitude,
					URLEncoder.encode(String.format("https://%s/images/ggshelter/annotations/GoogleAnnotationPin.png", AppConfig.getInstance().getHostname()), "utf-8").replace("+", "%20"),
					markerLatLng.latitude, markerLatLng.longitude);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * A subTypeId of 0 means no sub-type filter; any other value appends
	 * "/shelter_sub_type_id/<id>" after the keyword. For example, shelterId 5, query "a b" and
	 * subTypeId 2 end the path with "/id/5/keyword/a%20b/shelter_sub_type_id/2".
	 */
	public static String URLStringForGeography(String queryString, int shelterId, int subTypeId) {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		
		String subTypeString = "";
		if (subTypeId != 0) {
			subTypeString += String.format("/shelter_sub_type_id/%s",
					subTypeId);
		}
		
		try {
			return String.format("https://%s%s%s/shelter/search/id/%s/keyword/%s%s", AppConfig.getInstance().getHostname(), getPreferedLanguageForURL(), API_VERSION,
					shelterId, URLEncoder.encode(queryString, "utf-8").replace("+", "%20"), subTypeString);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Needs both a hostname and a stored device token; if either is missing, control falls through
	 * to the final null. The token goes in unencoded as the last segment.
	 */
	public static String URLStringForCommonsIndex(String prefecture, String city) {
		if (AppConfig.getInstance().getHostname() != null) {
			if (UserDefaults.getInstance().getDeviceToken() != null) {
				try {
					return String.format("https://%s/push-api%s/index/prefecture/%s/city/%s/%s",
							AppConfig.getInstance().getHostname(), PUSH_API_VERSION,
							URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
							URLEncoder.encode(city, "utf-8").replace("+", "%20"),
							UserDefaults.getInstance().getDeviceToken());
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Version segment for every push-api and feed builder. Static fields are initialized when the
	 * class loads, so declaring this after a method that uses it is fine.
	 */
	private static String PUSH_API_VERSION = "/v/1";
	/**
	 * Paged variant: inserts the encoded category, the page index and the UserDefaults limit
	 * before the device token.
	 */
	public static String URLStringForCommonsIndex(String category, String prefecture, String city, int pageIndex) {
		if (AppConfig.getInstance().getHostname() != null) {
			if (UserDefaults.getInstance().getDeviceToken() != null) {
				try {
					return String.format("https://%s/push-api%s/index/prefecture/%s/city/%s/category/%s/page/%d/limit/%d/%s",
							AppConfig.getInstance().getHostname(), PUSH_API_VERSION,
							URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
							URLEncoder.encode(city, "utf-8").replace("+", "%20"),
							URLEncoder.encode(category, "utf-8").replace("+", "%20"),
							pageIndex,
							UserDefaults.getInstance().getLimit(),
							UserDefaults.getInstance().getDeviceToken());
				} catch (UnsupportedEncodingException e) {
					return null;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Unlike most builders, it falls back to the first entry of AppConfig.HOSTNAMES when no
	 * hostname is set, instead of returning null. The device token is appended when one is stored
	 * and left out otherwise. Encoding failures are logged before null is returned.
	 */
	public static String URLStringForCommonsFeed(String prefecture, String city) {
		String hostname = AppConfig.getInstance().getHostname();
		if (hostname == null) {
			hostname = AppConfig.HOSTNAMES.get(0);
		}
		if (UserDefaults.getInstance().getDeviceToken() != null) {
			try {
				return String.format("https://%s/push-api%s/feed/prefecture/%s/city/%s/%s",
						hostname, PUSH_API_VERSION, URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
						URLEncoder.encode(city, "utf-8").replace("+", "%20"), UserDefaults.getInstance().getDeviceToken());
			} catch (UnsupportedEncodingException e) {
				Log.e(AppUtil.getTag(), "URLStringForCommonsFeed: Error.", e);
				return null;
			}
		} else {
			try {
				return String.format("https://%s/push-api%s/feed/prefecture/%s/city/%s",
						hostname, PUSH_API_VERSION, URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
						URLEncoder.encode(city, "utf-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				Log.e(AppUtil.getTag(), "URLStringForCommonsFeed: Error.", e);
				return null;
			}
		}
	}
	
	/**
	 * Label endpoint for a prefecture and city, both encoded; neither may be null.
	 */
	public static String URLStringForCommonsMap(String prefecture, String city) {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		
		try {
			return String.format("https://%s/push-api%s/label/prefecture/%s/city/%s",
					AppConfig.getInstance().getHostname(), PUSH_API_VERSION,
					URLEncoder.encode(prefecture, "utf-8").replace("+", "%20"),
					URLEncoder.encode(city, "utf-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * The prefecture is inserted unencoded, and a null prefecture selects the bare local index
	 * path.
	 */
	public static String URLStringForCommonsLocal(String prefecture) {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		
		if (prefecture != null) {
			try {
				return String.format("https://%s/push-api%s/local/index/%s",
						AppConfig.getInstance().getHostname(), PUSH_API_VERSION, prefecture);
			} catch (Exception e) {
				return null;
			}
		} else {
			try {
				return String.format("https://%s/push-api%s/local/index",
						AppConfig.getInstance().getHostname(), PUSH_API_VERSION);
			} catch (Exception e) {
				return null;
			}
		}
	}
	
	/**
	 * The host is chosen by AppConfig.DEBUG, not taken from the configured hostname. The hostname
	 * check only decides whether any URL is returned at all.
	 */
	public static String URLStringForCommonsDetail(String publicHash) {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		return String.format("https://%s/push-api%s/detail/%s",
				AppConfig.DEBUG ? "detail-test.shelter-app.example" : "detail.shelter-app.example", PUSH_API_VERSION, publicHash);
	}
	
	/**
	 * Collects the ids of filters that are switched off and joins them with commas. An empty list,
	 * or one where every filter is on, gives "".
	 */
	private static String filterStringExclude(List<Filter> params) {
		List<String> filterIds = new ArrayList<String>();
		for (Filter filter : params) {
			if (!filter.isOn()) {
				filterIds.add("" + filter.getId());
			}
		}
		return StringUtils.join(filterIds, ",");
	}
	
	/**
	 * Counterpart of filterStringExclude: collects the ids of filters that are switched on.
	 */
	private static String filterStringOnly(List<Filter> params) {
		List<String> filterIds = new ArrayList<String>();
		for (Filter filter : params) {
			if (filter.isOn()) {
				filterIds.add("" + filter.getId());
			}
		}
		return StringUtils.join(filterIds, ",");
	}
	
	/**
	 * exclude picks the path segment "exclude" or "only", followed by the id list. For example,
	 * lat 35.0, lng 135.0, distance 500, limit 20, exclude true and "3,4" give
	 * ".../lat/35.000000/lng/135.000000/rad/500/limit/20/page/1/exclude/3,4". An empty id string
	 * leaves the path ending in a slash.
	 */
	public static String URLStringForPlaces(Location l, int distance, String excludeString, boolean exclude) {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		
		return String.format(Locale.US, "https://%s%s%s/shelter/index/lat/%f/lng/%f/rad/%d/limit/%d/page/1/" + (exclude ? "exclude" : "only") + "/%s",
				AppConfig.getInstance().getHostname(),
				getPreferedLanguageForURL(), API_VERSION,
				l.getLatitude(), l.getLongitude(), distance,
				UserDefaults.getInstance().getLimit(),
				excludeString);
	}
	
	/**
	 * Turns the filters into an id list that matches the mode: ids of filters that are off when
	 * excluding, ids of filters that are on otherwise. It then hands off to the string overload.
	 */
	public static String URLStringForPlaces(Location l, int distance, List<Filter> filters, boolean exclude) {
		String excludeString = filterStringExclude(filters);
		String onlyString = exclude ? null : filterStringOnly(filters);
		
		return URLStringForPlaces(l, distance, (exclude ? excludeString : onlyString), exclude);
	}
	
	/**
	 * Both null checks run before the branch, so a context is required even when Google is not
	 * used. The non-Google URL is built first and returned only when useGoogleElevation is false.
	 */
	public static String URLStringForElevation(Location l, boolean useGoogleElevation, Context context) {
		if (l == null) {
			return null;
		}
		if (context == null) {
			return null;
		}
		
		String coordinateString = String.format(Locale.US, "https://cyberjapandata2.gsi.go.jp/general/dem/scripts/getelevation.php?lat=%.7f&lon=%.7f&outtype=JSON",
				l.getLatitude(), l.getLongitude());
		if (useGoogleElevation) {
			return String.format(Locale.US, "https://maps.googleapis.com/maps/api/elevation/json?sensor=false&locations=%.7f,%.7f&key=%s",
					l.getLatitude(), l.getLongitude(), context.getString(R.string.app_google_api_key));
		} else {
			return coordinateString;
		}
	}
	
	/**
	 * Builds a custom-scheme URL for an external navigation app. Only the name is encoded here;
	 * the callback URL is written already percent-encoded. Catching Exception also turns a null
	 * name or latlng into a null result.
	 */
	public static String URLStringForSendingToNaviCon(String name, LatLng latlng) {
		try {
			return String.format(Locale.US, "%s://%s/setPOI?ver=%s&ll=%f,%f&appName=%s&title=%s&callURL=%s",
					"navicon", "navicon.denso.co.jp", "1.4",
					latlng.latitude, latlng.longitude,
					"YOUR_NAVICON_APP_NAME", URLEncoder.encode(name, "utf-8").replace("+", "%20"),
					"hinanjyojp%3A%2F%2Fnavicon%2F");
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * This link builder and the two after it add the language code from
	 * AppUtil.getGoogleWebSiteLanguage to a fixed Google page.
	 */
	public static String URLStringForSafetyEditLinkOfGooglePersonFinder() {
		return "https://google.org/personfinder/japan?lang=" + AppUtil.getGoogleWebSiteLanguage();
	}
	public static String URLStringForSafetyEditLinkOfAboutGooglePersonFinder() {
		return "https://support.google.com/personfinder/?hl=" + AppUtil.getGoogleWebSiteLanguage();
	}
	public static String URLStringForSafetyEditLinkOfGoogleTermOfUse() {
		return "https://www.google.com/intl/" + AppUtil.getGoogleWebSiteLanguage() + "/policies/terms/";
	}
	
	/**
	 * The person-finder key is read from a string resource, so context must be non-null.
	 */
	public static String URLStringForSafetyEnroll(Context context) {
		return String.format("https://google.org/personfinder/japan/api/write?key=%s",
				context.getString(R.string.safety_enroll_google_person_finder_key));
	}
	
	/**
	 * Returns the Japanese or the English landing page, depending on AppUtil.isJapanese.
	 */
	public static String URLStringForJAnpi() {
		if (AppUtil.isJapanese()) {
			return "http://anpi.jp/";
		} else {
			return "http://anpi.jp/top?lang=en";
		}
	}
	
	/**
	 * The page size is capped at 200: a stored limit of 250 becomes 200, while 50 passes through
	 * unchanged. skip is the result offset and is passed straight through.
	 */
	public static String URLStringForSafetySearch(Context context, String keyword, int skip) {
		int limit = UserDefaults.getInstance().getLimit();
		if (limit >= 200) {
			limit = 200;
		}
		
		try {
			return String.format("https://www.google.org/personfinder/japan/api/search?key=%s&q=%s&max_results=%d&skip=%d",
					context.getString(R.string.safety_enroll_google_person_finder_key),
					URLEncoder.encode(keyword, "utf-8").replace("+", "%20"),
					limit,
					skip);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public static String URLStringForAboutPlace() {
		if (AppConfig.getInstance().getHostname() == null) {
			return null;
		}
		return String.format("https://%s/copyright.html", AppConfig.getInstance().getHostname());
	}
	
	/**
	 * The app name is fixed, with page 1 and limit 1, so a single agreement document is requested.
	 * The privacy builder below follows the same pattern.
	 */
	public static String URLStringForAgreement() {
		return String.format("https://%s%s/agreement/show/appName/hinanjoguide/page/1/limit/1",
				AppConfig.getInstance().getHostname(), API_VERSION);
	}
	
	public static String URLStringForPrivacyPolicy() {
		return String.format("https://%s%s/privacy/show/appName/hinanjoguide/page/1/limit/1",
				AppConfig.getInstance().getHostname(), API_VERSION);
	}
	
	/*
	 ============================================================
	 // PSN API
	 ============================================================
	 */
	private static String PSN_API_VERSION = "/v/1";

	/**
	 * The guard checks the configured hostname, but the URL uses APIScheme and APIHostname, which
	 * may be swapped in debug builds. A city id is added only together with a prefecture id:
	 * (null, "13") adds no area segments, while ("13", "101") adds
	 * "/prefecture_id/13/city_id/101".
	 */
	public static String URLForPsnGeography(String prefectureId, String cityId) {

                if (AppConfig.getInstance().getHostname() == null) {
                        return null;
                }

                String hostnameString = APIHostname();
                String schemeString = APIScheme();

                String areaParamsString = "";
                if (prefectureId != null) {
                        areaParamsString += "/prefecture_id/" + prefectureId;
                }
                if (prefectureId != null && cityId != null) {
                        areaParamsString += "/city_id/" + cityId;
                }

                return String.format("%s://%s/token-api/psn-area-list%s%s",
                                schemeString, hostnameString, PSN_API_VERSION, areaParamsString);
        }

	/**
	 * The device token is appended as given, without encoding.
	 */
	public static String URLForPsnSettings(String deviceToken) {

                if (AppConfig.getInstance().getHostname() == null) {
                        return null;
                }

                String hostnameString = APIHostname();
                String schemeString = APIScheme();

                String deviceTokenParamsString = "/device_token/" + deviceToken;
                return String.format("%s://%s/token-api/psn-area-settings%s%s/platform/android",
                                schemeString, hostnameString, PSN_API_VERSION, deviceTokenParamsString);
        }

	/**
	 * Needs an areaId. The device token is sent both as is and passed through AppUtil.MD5000 as
	 * the user_hash segment.
	 */
	public static String URLForPsnAddArea(String deviceToken, String areaId) {

                if (AppConfig.getInstance().getHostname() == null || areaId == null) {
                        return null;
                }

		String hostnameString = APIHostname();
		String schemeString = APIScheme();

		String areaParamsString = "/device_token/" + deviceToken + "/user_hash/" + AppUtil.MD5000(deviceToken) + "/area_id/" + areaId;
		return String.format("%s://%s/token-api/psn-area-add%s%s/platform/android",
				schemeString, hostnameString, PSN_API_VERSION, areaParamsString);
	}

	/**
	 * Same segments and guard as URLForPsnAddArea, but for the delete endpoint.
	 */
	public static String URLForPsnDeleteArea(String deviceToken, String areaId) {

                if (AppConfig.getInstance().getHostname() == null || areaId == null) {
                        return null;
                }

		String hostnameString = APIHostname();
		String schemeString = APIScheme();

		String areaParamsString = "/device_token/" + deviceToken + "/user_hash/" + AppUtil.MD5000(deviceToken) + "/area_id/" + areaId;
		return String.format("%s://%s/token-api/psn-area-delete%s%s/platform/android",
				schemeString, hostnameString, PSN_API_VERSION, areaParamsString);
	}

	/**
	 * The substitute scheme is used only when AppConfig.DEBUG and USE_TEMPORARY_SUBSTITUTE_SERVER
	 * are both true; otherwise the scheme is https.
	 */
	public static String APIScheme() {
		String schemeString = "https";
		if (AppConfig.DEBUG && AppConfig.USE_TEMPORARY_SUBSTITUTE_SERVER) {
			schemeString = AppConfig.TEMPORARY_SUBSTITUTE_SCHEME;
		}

		return schemeString;
	}

        /**
         * Uses the same two flags as APIScheme, so the scheme and host switch together. Otherwise
         * it returns the configured hostname, which may be null.
         */
        public static String APIHostname() {
                String hostnameString = AppConfig.getInstance().getHostname();
                if (AppConfig.DEBUG && AppConfig.USE_TEMPORARY_SUBSTITUTE_SERVER) {
                        hostnameString = AppConfig.TEMPORARY_SUBSTITUTE_HOSTNAME;
                }

                return hostnameString;
        }

	/**
	 * Same pattern as APIScheme, but keyed on USE_MOCK_SUBSTITUTE_SERVER and the mock scheme.
	 */
	public static String MockAPIScheme() {
		String schemeString = "https";
		if (AppConfig.DEBUG && AppConfig.USE_MOCK_SUBSTITUTE_SERVER) {
			schemeString = AppConfig.MOCK_SUBSTITUTE_SCHEME;
		}

		return schemeString;
	}

	/**
	 * Mock counterpart of APIHostname: it switches to the mock host only when DEBUG and
	 * USE_MOCK_SUBSTITUTE_SERVER are both true.
	 */
	public static String MockAPIHostname() {
		String hostnameString = AppConfig.getInstance().getHostname();
		if (AppConfig.DEBUG && AppConfig.USE_MOCK_SUBSTITUTE_SERVER) {
			hostnameString = AppConfig.MOCK_SUBSTITUTE_HOSTNAME;
		}

		return hostnameString;
	}

        /**
         * The bounding box is written as northeast latitude and longitude, then southwest latitude
         * and longitude, each with six decimals under Locale.US.
         */
        public static String URLForHazardOfLandSlide(LatLngBounds bounds) {
                if (AppConfig.getInstance().getHostname() == null) {
                        return null;
                }

                if (bounds == null) {
                        return null;
                }

                return String.format(Locale.US, "%s://%s/hazard/landslide/%f/%f/%f/%f",
                                APIScheme(), APIHostname(),
                                bounds.northeast.latitude, bounds.northeast.longitude,
                                bounds.southwest.latitude, bounds.southwest.longitude);
        }

        /**
         * Same guards and coordinate order as the landslide URL, with the landslide_warning layer
         * segment.
         */
        public static String URLForHazardOfLandSlideWarning(LatLngBounds bounds) {
                if (AppConfig.getInstance().getHostname() == null) {
                        return null;
                }

                if (bounds == null) {
                        return null;
                }

                return String.format(Locale.US, "%s://%s/hazard/landslide_warning/%f/%f/%f/%f",
                                APIScheme(), APIHostname(),
                                bounds.northeast.latitude, bounds.northeast.longitude,
                                bounds.southwest.latitude, bounds.southwest.longitude);
        }

        /**
         * Same guards and coordinate order as the landslide URL, with the inundation layer
         * segment.
         */
        public static String URLForHazardOfInundation(LatLngBounds bounds) {
                if (AppConfig.getInstance().getHostname() == null) {
                        return null;
                }

                if (bounds == null) {
                        return null;
                }

                return String.format(Locale.US, "%s://%s/hazard/inundation/%f/%f/%f/%f",
                                APIScheme(), APIHostname(),
                                bounds.northeast.latitude, bounds.northeast.longitude,
                                bounds.southwest.latitude, bounds.southwest.longitude);
        }

        /**
         * Single-point hazard lookup: latitude, then longitude.
         */
        public static String URLForHazard(LatLng latLng) {
                if (AppConfig.getInstance().getHostname() == null) {
                        return null;
                }

                if (latLng == null) {
                        return null;
                }

                return String.format(Locale.US, "%s://%s/hazard/%f/%f",
                                APIScheme(), APIHostname(),
                                latLng.latitude, latLng.longitude);
                                
		      }

	/**
	 * The asset host is chosen by AppConfig.DEBUG, not taken from the configured hostname.
	 * pathString goes directly after the host, so it needs its own leading slash.
	 */
	public static String URLForAssetsWithPath(String pathString) {
		return String.format("https://%s%s",
				AppConfig.DEBUG ? "test-asset.shelter-app.example" : "asset.shelter-app.example", pathString);
	}

	/**
	 * App-store search URI for the navigation app's package, used when that app has to be
	 * installed.
	 */
	public static String URLStringForDownloadingNaviCon() {
		return "market://search?q=pname:jp.co.denso.navicon.view";
	}

	public static String URLStringForWeb171() {
		return "https://www.web171.jp/";
	}
}
