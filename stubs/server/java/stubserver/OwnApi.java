// Stand-in for the app's own API (AppConfig.HOSTNAMES, detail and asset hosts): answers computed from the request
// and stubs/server/data (see stubs/server/README.md).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

/**
 * Part of the stand-in server (see StubServer): the app's own API on the hosts of
 * AppConfig.HOSTNAMES, the detail host and the asset host. Shelters, geography tree, alerts
 * (commons), PSN areas, Twitter accounts, regional links, reverse geocoding, hazard areas, pages.
 */
class OwnApi {

    /**
     * Language folders accepted for asset pages. The page text is the same whichever language is
     * asked for.
     */
    private static final List<String> LANGUAGES = Arrays.asList("ja", "en", "ko", "zh-Hans", "zh-Hant");
    /**
     * Hazard tile modes. Each one's index also picks its colour in hazardTile, so this list and
     * that colour array must keep the same length and order. Two modes contain a slash and so span
     * two path segments.
     */
    private static final List<String> HAZARD_MODES = Arrays.asList("active_fault", "landslide_warning", "inundation", "volcano",
            "otsu/sediment", "otsu/seismic_intencity", "otsu/liquefaction");
    /** Area the hazard data and tiles cover: north, west, south, east. */
    private static final double[] HAZARD_AREA = {35.20, 135.76, 34.90, 136.00};

    /**
     * Rows of places.csv, read once and only read afterwards.
     */
    private final List<Map<String, String>> places;
    /**
     * Types keyed by id in file order; this order sets the order of the shelter-type rows in the
     * geography tree.
     */
    private final Map<String, Map<String, String>> types = new LinkedHashMap<>();
    private final List<Map<String, String>> cities;
    /**
     * Sorted newest first in the constructor, so every alert list built from it keeps that order.
     */
    private final List<JsonObject> alerts = new ArrayList<>();
    /**
     * One table for three levels. Prefecture rows have an empty prefecture_id and city_id, city
     * rows have only city_id empty, and area rows have both set. A city row's area_id is the
     * city_id its areas carry.
     */
    private final List<Map<String, String>> psnAreas;
    private final JsonArray twitter;
    private final JsonArray links;
    private final JsonObject pages;
    private final JsonArray hazards;
    /** PSN areas per device token, in the order they were added. */
    private final Map<String, Set<String>> psnSettings = new LinkedHashMap<>();

    OwnApi(File data) throws Exception {
        places = StubServer.readCsv(data, "places.csv");
        for (Map<String, String> type : StubServer.readCsv(data, "types.csv")) types.put(type.get("id"), type);
        cities = StubServer.readCsv(data, "cities.csv");
        for (JsonElement alert : StubServer.readJson(data, "alerts.json").getAsJsonArray()) alerts.add(alert.getAsJsonObject());
        // Newest first.
        alerts.sort((a, b) -> b.get("sent_at").getAsString().compareTo(a.get("sent_at").getAsString()));
        psnAreas = StubServer.readCsv(data, "psn_areas.csv");
        twitter = StubServer.readJson(data, "twitter.json").getAsJsonArray();
        links = StubServer.readJson(data, "links.json").getAsJsonArray();
        pages = StubServer.readJson(data, "pages.json").getAsJsonObject();
        hazards = StubServer.readJson(data, "hazard.geojson").getAsJsonObject().getAsJsonArray("features");
    }

    /**
     * Host groups are tried in order: asset hosts, then detail hosts, then API hosts. A request on
     * none of them gets null.
     */
    Reply handle(Req r) throws Exception {
        if (r.on(StubServer.ASSET_HOSTS)) {
            // /otsu/html/<lang>/<page>.html
            if (r.seg.size() == 4 && r.at(0).equals("otsu") && r.at(1).equals("html") && LANGUAGES.contains(r.at(2)) && r.at(3).endsWith(".html")) {
                // For example, /otsu/html/en/about.html asks for the page about. replace strips
                // every .html in the name, not just the last.
                return html(r.at(3).replace(".html", ""));
            }
            return null;
        }
        if (r.on(StubServer.DETAIL_HOSTS)) {
            // /push-api/v/1/detail/<id> on a detail host gives one alert.
            if (r.seg.size() == 5 && starts(r, "push-api", "v", "1", "detail")) return commonsDetail(r);
            if ("images".equals(r.at(0))) return image(r);
            return null;
        }
        if (!r.on(StubServer.API_HOSTS)) return null;
        // The API hosts answer only GET and HEAD.
        if (!"GET".equals(r.method) && !"HEAD".equals(r.method)) return null;
        String first = r.at(0);
        // No first segment means the root path, which gets a placeholder page.
        if (first == null) return Reply.text("text/html", "<!DOCTYPE html><html><body>API</body></html>");
        if (first.equals("rgeo") && r.seg.size() == 3) return reverseGeocode(r);
        if (starts(r, "v", "3", "shelter", "index")) return places(r);
        if (starts(r, "v", "3", "shelter", "show", "id") && r.seg.size() == 6) return place(r);
        if (starts(r, "v", "3", "local", "index")) return geography(r);
        if (starts(r, "v", "3", "shelter", "list")) return shelterList(r);
        if (starts(r, "v", "3", "shelter", "search", "id")) return search(r);
        if (starts(r, "v", "3", "agreement", "show") || starts(r, "v", "3", "privacy", "show")) return apiContent(r);
        if (starts(r, "push-api", "v", "1")) return commons(r);
        if (starts(r, "area-api", "link", "v", "1", "prefecture")) return regionalLinks(r);
        if (starts(r, "token-api", "twitter") && r.seg.size() == 2) return Reply.json(withHost(twitter, r));
        if (starts(r, "token-api", "index", "v", "2", "plat_form", "android")) return enrollToken(r);
        // The PSN calls, /token-api/<call>/v/1/..., with parameters after the fourth segment.
        if (starts(r, "token-api") && r.seg.size() >= 4 && r.at(2).equals("v") && r.at(3).equals("1")) return psn(r);
        if (first.equals("hazard")) return hazard(r);
        if (first.equals("copyright.html") && r.seg.size() == 1) return html("copyright");
        if (first.equals("tiles")) return hazardTile(r);
        if (first.equals("images")) return image(r);
        return null;
    }

    /**
     * Matches on path segments, not string prefixes, so v matches only a whole segment v. No parts
     * gives true.
     */
    private static boolean starts(Req r, String... parts) {
        if (r.seg.size() < parts.length) return false;
        for (int i = 0; i < parts.length; i++) if (!parts[i].equals(r.seg.get(i))) return false;
        return true;
    }

    // ---------------------------------------------------------------- places

    /** Places of the allowed types within rad km of lat/lng, nearest first; nearBy when none. */
    private Reply places(Req r) {
        // Parameters come as name/value segments after the fourth, the same form as the hrefs this
        // class builds, e.g. /v/3/shelter/index/lat/35.0/lng/135.8/rad/5.
        Map<String, String> q = r.pairs(4);
        if (!q.containsKey("lat") || !q.containsKey("lng") || !q.containsKey("rad")) return Reply.status(404);
        double lat = StubServer.number(q.get("lat"));
        double lng = StubServer.number(q.get("lng"));
        // rad is whole kilometres; limit defaults to 25 and page to 1.
        int rad = Integer.parseInt(q.get("rad"));
        int limit = intOr(q.get("limit"), 25);
        int page = intOr(q.get("page"), 1);
        // With only, the listed types are the allowed ones. Otherwise exclude lists the forbidden
        // ones, and with neither, every type is allowed.
        boolean only = q.containsKey("only");
        Set<String> ids = new LinkedHashSet<>();
        for (String id : (only ? q.get("only") : q.getOrDefault("exclude", "")).split(",")) if (!id.isEmpty()) ids.add(id);

        List<Object[]> candidates = new ArrayList<>();
        for (Map<String, String> p : places) {
            // The test keeps listed types under only and drops listed types otherwise.
            if (ids.contains(p.get("type")) != only) continue;
            double d = StubServer.km(lat, lng, Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lng")));
            candidates.add(new Object[]{d, p});
        }
        // Every allowed place is sorted by distance, not just those in the radius, so
        // candidates[0] is still the nearest when the radius holds none.
        candidates.sort(Comparator.comparingDouble(o -> (Double) o[0]));
        List<Object[]> rows = new ArrayList<>();
        for (Object[] c : candidates) {
            // Because the list is sorted, the first place beyond rad km ends the loop.
            if ((Double) c[0] > rad) break;
            @SuppressWarnings("unchecked") Map<String, String> p = (Map<String, String>) c[1];
            // Every row carries the title "null", so all rows fall into one section. The distance
            // is in km with two decimals.
            rows.add(new Object[]{"null", placeJson(p, String.format(Locale.ROOT, "%.2f", (Double) c[0]))});
        }
        Map<String, Object> response = envelope("shelterIndex", rows, limit, page);
        // No place in the radius: the radius (km) that reaches the nearest allowed place, 0 if none.
        int nearBy = rows.isEmpty() && !candidates.isEmpty() ? (int) Math.ceil((Double) candidates.get(0)[0]) : 0;
        // For example, a nearest allowed place at 7.3 km with rad 5 gives nearBy 8.
        response.put("nearBy", nearBy);
        return Reply.json(response);
    }

    /** One place by id (the href of a shelter-list or office row). */
    private Reply place(Req r) {
        // An id of no place gives 404. A found place is sent as the single row of page 1, with no
        // distance.
        Map<String, String> p = placeById(r.at(5));
        if (p == null) return Reply.status(404);
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"null", placeJson(p, "")});
        Map<String, Object> response = envelope("shelterDetail", rows, 1, 1);
        response.put("nearBy", 0);
        return Reply.json(response);
    }

    private Map<String, String> placeById(String id) {
        for (Map<String, String> p : places) if (p.get("id").equals(id)) return p;
        return null;
    }

    private Map<String, Object> placeJson(Map<String, String> p, String distance) {
        // The place's type must be in types.csv; facilityType and annotationImage come from that
        // row.
        Map<String, String> type = types.get(p.get("type"));
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", p.get("id"));
        json.put("latitude", p.get("lat"));
        json.put("longitude", p.get("lng"));
        json.put("altitude", p.get("altitude"));
        json.put("title", p.get("title"));
        json.put("zipCode", p.get("zip"));
        json.put("address", p.get("address"));
        json.put("tel", p.get("tel"));
        json.put("satelliteTel", p.get("satellite_tel"));
        json.put("fax", p.get("fax"));
        json.put("facility", p.get("facility"));
        json.put("facilityType", type.get("name"));
        json.put("href", "");
        json.put("storm_level", p.get("storm"));
        // The storm level is sent under both of these keys.
        json.put("strom_level", p.get("storm"));
        json.put("tsunami_level", p.get("tsunami"));
        json.put("annotationId", p.get("type"));
        json.put("annotationImage", type.get("key"));
        json.put("equipment", p.get("equipment"));
        json.put("distance", distance);
        List<Map<String, String>> additional = new ArrayList<>();
        // The additional column holds title=description items separated by semicolons. Items
        // without an equals sign are skipped, and the description keeps any later equals signs:
        // "parking=10;note" gives one entry.
        for (String item : p.get("additional").split(";")) {
            int eq = item.indexOf('=');
            if (eq < 0) continue;
            Map<String, String> a = new LinkedHashMap<>();
            a.put("title", item.substring(0, eq));
            a.put("description", item.substring(eq + 1));
            additional.add(a);
        }
        json.put("additional", additional);
        return json;
    }

    /** Sections of one page: rows are {section title, row}, consecutive rows of a title form a section. */
    private static Map<String, Object> envelope(String responseType, List<Object[]> rows, int limit, int page) {
        List<Map<String, Object>> sections = new ArrayList<>();
        // The page slice runs from (page - 1) * limit up to page * limit, clamped to the rows:
        // page 2 with limit 25 holds rows 25 to 49. A page past the end has no sections.
        for (int i = (page - 1) * limit; i < Math.min(rows.size(), page * limit); i++) {
            String title = (String) rows.get(i)[0];
            Map<String, Object> last = sections.isEmpty() ? null : sections.get(sections.size() - 1);
            // A new section starts whenever the title changes. Rows with the same title must
            // therefore be adjacent, or they form two sections, which is why shelterRows groups
            // them by district.
            if (last == null || !last.get("title").equals(title)) {
                last = new LinkedHashMap<>();
                last.put("title", title);
                last.put("results", new ArrayList<Object>());
                sections.add(last);
            }
            @SuppressWarnings("unchecked") List<Object> results = (List<Object>) last.get("results");
            results.add(rows.get(i)[1]);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("responseType", responseType);
        response.put("sections", sections);
        // nbResults counts every row, not just this page's.
        response.put("nbResults", rows.size());
        response.put("page", page);
        response.put("limit", limit);
        return response;
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------- geography tree

    /**
     * Root = prefectures that have places; /prefecture_id/<p> = their cities;
     * /city_id/<c> = one row per shelter type (opens the shelter list) and one row per government
     * office (opens the map).
     */
    private Reply geography(Req r) {
        Map<String, String> q = r.pairs(4);
        int limit = intOr(q.get("limit"), 25);
        int page = intOr(q.get("page"), 1);
        List<Object[]> rows = new ArrayList<>();
        // Hrefs are absolute, built from the request's base plus /v/3, so the app follows them
        // back to the host it asked.
        String base = r.base() + "/v/3";
        if (q.containsKey("city_id")) {
            String city = q.get("city_id");
            Set<String> present = new LinkedHashSet<>();
            // The types present among the city's places. A city with no places gives 404.
            for (Map<String, String> p : places) if (p.get("city").equals(city)) present.add(p.get("type"));
            if (present.isEmpty()) return Reply.status(404);
            for (String type : types.keySet()) {
                // Types 6 and 9 get no shelter row. Offices of type 6 appear as office rows below
                // instead.
                if (!present.contains(type) || type.equals("6") || type.equals("9")) continue;
                // The row's id is the city code; the type goes separately into
                // shelter_sub_type_id.
                Map<String, Object> row = row(Integer.parseInt(city), types.get(type).get("name"),
                        base + "/shelter/list/city_id/" + city + "/shelter_sub_type_id/" + type, "shelterType");
                row.put("shelter_sub_type_id", Integer.parseInt(type));
                rows.add(new Object[]{"避難所・避難場所", row});
            }
            for (Map<String, String> p : places) {
                if (p.get("city").equals(city) && isOffice(p)) {
                    rows.add(new Object[]{"市役所・支所", row(Integer.parseInt(p.get("id")), p.get("title"),
                            base + "/shelter/show/id/" + p.get("id"), "governmentOfficeDetail")});
                }
            }
            return Reply.json(envelope("localList", rows, limit, page));
        }
        // cities.csv repeats each prefecture once per city, so done keeps one row per prefecture
        // at the root and one per city below it.
        Set<String> done = new LinkedHashSet<>();
        String prefecture = q.get("prefecture_id");
        for (Map<String, String> c : cities) {
            // Cities without places are skipped, so a prefecture whose cities have no places gets
            // no row.
            if (!hasPlaces(c.get("city_code"))) continue;
            // Without prefecture_id there is one row per prefecture, in first-seen order. With it,
            // the prefecture's cities are listed in a section titled with the prefecture's name.
            if (prefecture == null && done.add(c.get("pref_code"))) {
                rows.add(new Object[]{"null", row(Integer.parseInt(c.get("pref_code")), c.get("prefecture"),
                        base + "/local/index/prefecture_id/" + c.get("pref_code"), "prefecture")});
            } else if (c.get("pref_code").equals(prefecture) && done.add(c.get("city_code"))) {
                rows.add(new Object[]{c.get("prefecture"), row(Integer.parseInt(c.get("city_code")), c.get("city"),
                        base + "/local/index/city_id/" + c.get("city_code"), "city")});
            }
        }
        // An unknown prefecture, or one with no places, gives 404.
        if (rows.isEmpty()) return Reply.status(404);
        return Reply.json(envelope("localList", rows, limit, page));
    }

    /** Government offices: places of type 6 (other facilities) that are a city hall or a branch office. */
    private static boolean isOffice(Map<String, String> p) {
        return p.get("type").equals("6") && (p.get("facility").equals("市役所") || p.get("facility").equals("支所"));
    }

    private boolean hasPlaces(String city) {
        for (Map<String, String> p : places) if (p.get("city").equals(city)) return true;
        return false;
    }

    private static Map<String, Object> row(int id, String title, String href, String type) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", id);
        row.put("title", title);
        row.put("href", href);
        row.put("type", type);
        return row;
    }

    /** On a shelter-type row: the city's shelters of that type, one section per school district. */
    private Reply shelterList(Req r) {
        Map<String, String> q = r.pairs(4);
        String city = q.get("city_id");
        String type = q.get("shelter_sub_type_id");
        // The type must be in types.csv, and a city with no such shelters also gives 404.
        if (city == null || type == null || !types.containsKey(type)) return Reply.status(404);
        List<Object[]> rows = shelterRows(r, city, type, "");
        if (rows.isEmpty()) return Reply.status(404);
        return Reply.json(envelope("shelterList", rows, intOr(q.get("limit"), 25), intOr(q.get("page"), 1)));
    }

    /** The shelters of the list with that id (city) and sub type whose title, address or district holds the keyword. */
    private Reply search(Req r) {
        Map<String, String> q = r.pairs(4);
        String city = q.get("id");
        // The id is the city. An unknown city gives 404, but a keyword that matches nothing
        // answers an empty list.
        if (!hasPlaces(city)) return Reply.status(404);
        // Without a sub type, every type but 6 and 9 is searched.
        String type = q.containsKey("shelter_sub_type_id") ? q.get("shelter_sub_type_id") : null;
        List<Object[]> rows = shelterRows(r, city, type, q.getOrDefault("keyword", ""));
        // Everything goes on one page: the limit is the row count, and at least 1, so the paging
        // arithmetic also works with no rows.
        return Reply.json(envelope("shelterList", rows, Math.max(1, rows.size()), 1));
    }

    private List<Object[]> shelterRows(Req r, String city, String type, String keyword) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> p : places) {
            if (!p.get("city").equals(city)) continue;
            // A given type must match exactly; a null type excludes 6 and 9. An empty keyword
            // matches every place, because contains("") is true.
            if (type != null ? !p.get("type").equals(type) : p.get("type").equals("6") || p.get("type").equals("9")) continue;
            if (!(p.get("title") + p.get("address") + p.get("district")).contains(keyword)) continue;
            found.add(p);
        }
        // Grouped by district in the order districts first appear.
        List<String> districts = new ArrayList<>();
        for (Map<String, String> p : found) if (!districts.contains(p.get("district"))) districts.add(p.get("district"));
        // List.sort is stable, so places keep their file order within a district. Grouping the
        // districts lets envelope make exactly one section for each.
        found.sort(Comparator.comparingInt(p -> districts.indexOf(p.get("district"))));
        List<Object[]> rows = new ArrayList<>();
        for (Map<String, String> p : found) {
            Map<String, Object> row = row(Integer.parseInt(p.get("id")), p.get("title"), r.base() + "/v/3/shelter/show/id/" + p.get("id"), "shelter");
            row.put("shelter_sub_type_id", Integer.parseInt(p.get("type")));
            // The section title is the district name followed by 学区.
            rows.add(new Object[]{p.get("district") + "学区", row});
        }
        return rows;
    }

    private Reply html(String name) {
        // A name that is not in pages.json gives 404.
        if (!pages.has(name)) return Reply.status(404);
        return Reply.text("text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                + "</title></head><body><p>" + pages.get(name).getAsString() + "</p></body></html>");
    }

    // ---------------------------------------------------------------- reverse geocoding

    /** The city whose reference point is nearest, if within 50 km. */
    private Reply reverseGeocode(Req r) {
        // /rgeo/<lat>/<lng>; no city within range gives 404.
        Map<String, String> city = nearestCity(StubServer.number(r.at(1)), StubServer.number(r.at(2)));
        if (city == null) return Reply.status(404);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("prefecture", city.get("prefecture"));
        json.put("city", city.get("city"));
        json.put("code", city.get("city_code"));
        return Reply.json(json);
    }

    private Map<String, String> nearestCity(double lat, double lng) {
        Map<String, String> best = null;
        // Starting at 50 km means no city farther away can win. With the strict test, a city at
        // exactly 50 km is not found either.
        double bestKm = 50;
        for (Map<String, String> c : cities) {
            double d = StubServer.km(lat, lng, Double.parseDouble(c.get("lat")), Double.parseDouble(c.get("lng")));
            if (d < bestKm) {
                bestKm = d;
                best = c;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- commons (alerts)

    private Reply commons(Req r) {
        // Paths are /push-api/v/1/<kind>/..., and the kind picks the answer below.
        String kind = r.at(3);
        if ("local".equals(kind) && "index".equals(r.at(4))) return locals(r);
        // Every other kind needs at least /push-api/v/1/<kind>/prefecture/<p>/city/<c>.
        if (r.seg.size() < 8 || !"prefecture".equals(r.at(4)) || !"city".equals(r.at(6))) return null;
        String prefecture = r.at(5);
        String city = r.at(7);
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject a : alerts) {
            String c = a.get("city").getAsString();
            // An alert with an empty city covers its whole prefecture and matches every city in
            // it.
            if (a.get("prefecture").getAsString().equals(prefecture) && (c.isEmpty() || c.equals(city))) matching.add(a);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        // This form is nine segments: the city path plus one more segment, whatever it holds.
        if ("index".equals(kind) && r.seg.size() == 9) {
            // All alerts of the area, L-ALERT ones in "commons", JMA ones in "jmx".
            response.put("commons", commonsOf(r, matching, "kind", "commons"));
            response.put("jmx", commonsOf(r, matching, "kind", "jmx"));
            return Reply.json(response);
        }
        // Fifteen segments: .../city/<c>/category/<cat>/page/<n>/limit/<m> plus one more. page
        // defaults to 1 and limit to 25.
        if ("index".equals(kind) && r.seg.size() == 15 && "category".equals(r.at(8)) && "page".equals(r.at(10)) && "limit".equals(r.at(12))) {
            // One category, paged.
            List<Object> all = commonsOf(r, matching, "commons_category", r.at(9));
            int page = intOr(r.at(11), 1);
            int limit = intOr(r.at(13), 25);
            // The slice is clamped: with 30 alerts, page 2 and limit 25 it holds alerts 25 to 29,
            // and a page past the end gives [].
            return Reply.json(all.subList(Math.min(all.size(), (page - 1) * limit), Math.min(all.size(), page * limit)));
        }
        if ("feed".equals(kind) && r.seg.size() <= 9) {
            // "first" = the current evacuation orders and weather warnings, "second" = the rest.
            List<JsonObject> first = new ArrayList<>();
            List<JsonObject> second = new ArrayList<>();
            // Each alert goes to exactly one of the two lists, keeping the newest-first order.
            for (JsonObject a : matching) (isPinned(a) ? first : second).add(a);
            response.put("first", commonsOf(r, first, null, null));
            response.put("second", commonsOf(r, second, null, null));
            return Reply.json(response);
        }
        // The label form is exactly the eight-segment city path.
        if ("label".equals(kind) && r.seg.size() == 8) return label(r, matching);
        return null;
    }

    private static boolean isPinned(JsonObject a) {
        String category = a.get("commons_category").getAsString();
        return category.equals("EvacuationOrder") || category.equals("WeatherEmergencyWarningsAndWarningsAndAdvisories");
    }

    /** The Commons JSON of the alerts whose field equals value (all when field is null). */
    private List<Object> commonsOf(Req r, List<JsonObject> list, String field, String value) {
        List<Object> out = new ArrayList<>();
        for (JsonObject a : list) {
            // A null field keeps every alert; otherwise the field's string must equal value
            // exactly.
            if (field != null && !a.get(field).getAsString().equals(value)) continue;
            JsonObject c = new JsonObject();
            c.addProperty("id", a.get("id").getAsString());
            c.addProperty("created_at", a.get("sent_at").getAsString());
            c.addProperty("updated_at", a.get("sent_at").getAsString());
            c.addProperty("commons_category", a.get("commons_category").getAsString());
            c.addProperty("commons_jisX0402", jisCode(a.get("prefecture").getAsString(), a.get("city").getAsString()));
            for (String key : new String[]{"detail_title", "detail_subtitle", "detail_body", "detail_url", "feed_label", "feed_level",
                    "pn_title", "pn_body", "sent_at", "source_type"}) {
                // Every {host} in these fields becomes the host the request went to, so URLs in an
                // alert point back at whichever host was asked.
                c.addProperty(key, a.get(key).getAsString().replace("{host}", r.host));
            }
            if (a.has("attachments")) c.add("attachments", withHost(a.get("attachments"), r));
            out.add(c);
        }
        return out;
    }

    /** JIS X 0402 code (5 digits + check digit) of the city, or of the prefecture when city is empty. */
    private String jisCode(String prefecture, String city) {
        for (Map<String, String> c : cities) {
            if (!c.get("prefecture").equals(prefecture)) continue;
            // A prefecture-level alert uses the prefecture code plus 000; a city alert uses the
            // code of the first row matching both names. Either code must have five digits.
            String code = city.isEmpty() ? c.get("pref_code") + "000" : c.get("city").equals(city) ? c.get("city_code") : null;
            if (code == null) continue;
            int sum = 0;
            // The digits are weighted 6, 5, 4, 3, 2. For 13000, the sum is 6 + 15 = 21 and 21 % 11
            // = 10, so 11 - 10 = 1 gives 130001. A remainder of 1 would give 10, which the final %
            // 10 turns into 0.
            for (int i = 0; i < 5; i++) sum += (code.charAt(i) - '0') * (6 - i);
            int check = sum % 11 == 0 ? 0 : (11 - sum % 11) % 10;
            return code + check;
        }
        // A prefecture or city not in cities.csv gives an empty code.
        return "";
    }

    /** The current evacuation order ("commons") and weather warning ("jmx") of the area. */
    private Reply label(Req r, List<JsonObject> matching) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("commons", commonsOf(r, matching, "commons_category", "EvacuationOrder"));
        response.put("jmx", commonsOf(r, matching, "commons_category", "WeatherEmergencyWarningsAndWarningsAndAdvisories"));
        return Reply.json(response);
    }

    /** Prefectures [{id,name}], or the cities of one [{id,name,city}]. */
    private Reply locals(Req r) {
        List<Map<String, String>> out = new ArrayList<>();
        Set<String> done = new LinkedHashSet<>();
        // /push-api/v/1/local/index lists prefectures, and an added prefecture id lists that
        // prefecture's cities. A longer path gives null.
        String id = r.at(5);
        if (r.seg.size() > 6) return null;
        for (Map<String, String> c : cities) {
            Map<String, String> local = new LinkedHashMap<>();
            if (id == null && done.add(c.get("pref_code"))) {
                local.put("id", c.get("pref_code"));
                local.put("name", c.get("prefecture"));
            } else if (c.get("pref_code").equals(id) && done.add(c.get("city_code"))) {
                local.put("id", c.get("city_code"));
                local.put("name", c.get("prefecture"));
                local.put("city", c.get("city"));
            } else {
                continue;
            }
            out.add(local);
        }
        // A prefecture id that is not in cities.csv gives 404.
        if (out.isEmpty()) return Reply.status(404);
        return Reply.json(out);
    }

    /** One alert by its id. */
    private Reply commonsDetail(Req r) {
        for (JsonObject a : alerts) {
            // Answers the single alert object, not a list.
            if (a.get("id").getAsString().equals(r.at(4))) return Reply.json(commonsOf(r, Collections.singletonList(a), null, null).get(0));
        }
        return Reply.status(404);
    }

    /** Copy of data with "{host}" in every string replaced by the host the request went to. */
    private static JsonElement withHost(JsonElement data, Req r) {
        // The replacement works on the serialized JSON text and the result is parsed again. The
        // answer is a new element, and the stored data keeps its {host} marks for later requests.
        return com.google.gson.JsonParser.parseString(data.toString().replace("{host}", r.host));
    }

    // ---------------------------------------------------------------- regional links, tokens

    /** The prefecture's links, then the city's. */
    private Reply regionalLinks(Req r) {
        String prefecture = r.at(5);
        // /area-api/link/v/1/prefecture/<p>/city/<c>; anything shorter gives null.
        if (r.seg.size() < 7 || !"city".equals(r.at(6))) return null;
        String city = r.at(7);
        List<Map<String, String>> out = new ArrayList<>();
        // Pass 0 takes the prefecture-wide links, those with an empty city, and pass 1 the links
        // of the city; each pass keeps file order.
        for (int pass = 0; pass < 2; pass++) {
            for (JsonElement e : links) {
                JsonObject l = e.getAsJsonObject();
                String c = l.get("city").getAsString();
                if (!l.get("prefecture").getAsString().equals(prefecture) || (pass == 0 ? !c.isEmpty() : !c.equals(city))) continue;
                Map<String, String> link = new LinkedHashMap<>();
                link.put("name", l.get("name").getAsString());
                link.put("url", l.get("url").getAsString());
                out.add(link);
            }
        }
        return Reply.json(out);
    }

    /** Device-token enrolment; the app reads no answer, so the parsed enrolment is echoed. */
    private Reply enrollToken(Req r) {
        // The enrolment prefix is six segments, so its parameters start after the sixth.
        Map<String, String> q = r.pairs(6);
        if (!q.containsKey("device_token") || !q.containsKey("lat") || !q.containsKey("lng") || !q.containsKey("prefecture")) {
            return Reply.status(404);
        }
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("device_token", q.get("device_token"));
        record.put("lat", StubServer.number(q.get("lat")));
        record.put("lng", StubServer.number(q.get("lng")));
        record.put("prefecture", q.get("prefecture"));
        record.put("city", q.getOrDefault("city", ""));
        return Reply.json(record);
    }

    // ---------------------------------------------------------------- PSN areas

    private Reply psn(Req r) throws Exception {
        String call = r.at(1);
        Map<String, String> q = r.pairs(4);
        if (call.equals("psn-area-list")) {
            // Prefectures, the cities of a prefecture, or the areas of a city.
            String prefecture = q.getOrDefault("prefecture_id", "");
            // city_id counts only together with prefecture_id, so a lone city_id still lists
            // prefectures.
            String city = q.containsKey("prefecture_id") ? q.getOrDefault("city_id", "") : "";
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, String> a : psnAreas) {
                if (!a.get("prefecture_id").equals(prefecture) || !a.get("city_id").equals(city)) continue;
                Map<String, Object> area = new LinkedHashMap<>();
                area.put("area_id", a.get("area_id"));
                area.put("name", a.get("name"));
                // available is true only when the column is exactly "1".
                area.put("available", a.get("available").equals("1"));
                out.add(area);
            }
            return Reply.json(out);
        }
        String token = q.get("device_token");
        // Add, delete and settings all need device_token and platform android, or they get 404.
        // The list call needs neither.
        if (token == null || !"android".equals(q.get("platform"))) return Reply.status(404);
        if (call.equals("psn-area-add") || call.equals("psn-area-delete")) {
            // The user hash must be MD5000 of the token; the answer is the token's whole list.
            if (!md5000(token).equals(q.get("user_hash"))) return Reply.status(403);
            String areaId = q.get("area_id");
            Map<String, String> area = psnArea(areaId);
            // Only area-level rows, which have a city_id, can be added or deleted. An unknown id
            // or a prefecture or city row gives 404.
            if (area == null || area.get("city_id").isEmpty()) return Reply.status(404);
            synchronized (psnSettings) {
                // The set keeps insertion order. Adding an area already present keeps its place,
                // and deleting an absent one changes nothing.
                Set<String> set = psnSettings.computeIfAbsent(token, k -> new LinkedHashSet<>());
                if (call.equals("psn-area-add")) set.add(areaId);
                else set.remove(areaId);
            }
        } else if (!call.equals("psn-area-settings")) {
            // Any call name other than the four handled gives null.
            return null;
        }
        // The areas of a token, also the answer of an add or delete: [{area_id, name}], exactly [] when none.
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (psnSettings) {
            for (String id : psnSettings.getOrDefault(token, Collections.<String>emptySet())) {
                Map<String, String> area = psnArea(id);
                Map<String, String> setting = new LinkedHashMap<>();
                setting.put("area_id", id);
                // The name joins the city row's name, found by the area's city_id, and the area's
                // own name with a space.
                setting.put("name", psnArea(area.get("city_id")).get("name") + " " + area.get("name"));
                out.add(setting);
            }
        }
        return Reply.json(out);
    }

    private Map<String, String> psnArea(String id) {
        for (Map<String, String> a : psnAreas) if (a.get("area_id").equals(id)) return a;
        return null;
    }

    /** Lower-case hex MD5, applied 1382 times in all (as the app's AppUtil.MD5000). */
    static String md5000(String s) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        String h = s;
        for (int i = 0; i < 1382; i++) {
            StringBuilder sb = new StringBuilder();
            // Each round hashes the previous round's 32-character lower-case hex string as UTF-8,
            // not its raw digest bytes.
            for (byte b : md.digest(h.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
            h = sb.toString();
        }
        return h;
    }

    // ---------------------------------------------------------------- hazard

    /** The hazard areas (features) containing the point /hazard/<lat>/<lng>. */
    private Reply hazard(Req r) {
        // Only exactly /hazard/<lat>/<lng> is answered. Matching features are returned whole, in
        // file order.
        if (r.seg.size() != 3) return null;
        double lat = StubServer.number(r.at(1));
        double lng = StubServer.number(r.at(2));
        JsonArray out = new JsonArray();
        for (JsonElement f : hazards) if (contains(ring(f), lat, lng)) out.add(f);
        JsonObject collection = new JsonObject();
        collection.addProperty("type", "FeatureCollection");
        collection.add("features", out);
        return Reply.json(collection);
    }

    /** Outer ring of a Polygon feature as [lng, lat] pairs. */
    private static double[][] ring(JsonElement feature) {
        // Only the first ring, the outer boundary, is read, so holes count as inside. GeoJSON
        // order puts longitude at index 0 and latitude at index 1.
        JsonArray points = feature.getAsJsonObject().getAsJsonObject("geometry").getAsJsonArray("coordinates").get(0).getAsJsonArray();
        double[][] ring = new double[points.size()][];
        for (int i = 0; i < ring.length; i++) {
            JsonArray p = points.get(i).getAsJsonArray();
            ring[i] = new double[]{p.get(0).getAsDouble(), p.get(1).getAsDouble()};
        }
        return ring;
    }

    /** Ray casting. */
    private static boolean contains(double[][] ring, double lat, double lng) {
        boolean inside = false;
        // j trails i, starting at the last vertex, so the edge that closes the ring is also
        // tested.
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            // The edge must cross the point's latitude, which also rules out horizontal edges and
            // so a division by zero. inside flips at each crossing east of the point, so an odd
            // count means inside.
            if ((ring[i][1] > lat) != (ring[j][1] > lat)
                    && lng < (ring[j][0] - ring[i][0]) * (lat - ring[i][1]) / (ring[j][1] - ring[i][1]) + ring[i][0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** /tiles/<mode>/<z>/<x>/<y>.png, a see-through colour per mode where the hazard data lies, 404 elsewhere. */
    private Reply hazardTile(Req r) throws Exception {
        int n = r.seg.size();
        // Needs at least five segments and a last segment ending in .png; anything else gives
        // null.
        if (n < 5 || !r.at(n - 1).endsWith(".png")) return null;
        // The mode is the segments between tiles and the zoom, joined by slashes:
        // /tiles/otsu/sediment/12/3600/1620.png gives otsu/sediment.
        String mode = String.join("/", r.seg.subList(1, n - 3));
        int z, x, y;
        try {
            z = Integer.parseInt(r.at(n - 3));
            x = Integer.parseInt(r.at(n - 2));
            y = Integer.parseInt(r.at(n - 1).replace(".png", ""));
        } catch (NumberFormatException e) {
            return Reply.status(404);
        }
        // An unknown mode, a zoom above 22, or x or y outside 0 to 2^z - 1 gives 404.
        if (!HAZARD_MODES.contains(mode) || z > 22 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) return Reply.status(404);
        double[] t = StubServer.tileBounds(z, x, y);
        // tileBounds is read here as the tile's north, west, south and east, the same order as
        // HAZARD_AREA. A tile lying wholly north, south, east or west of the area gives 404, and
        // any overlap is drawn.
        if (t[2] > HAZARD_AREA[0] || t[0] < HAZARD_AREA[2] || t[1] > HAZARD_AREA[3] || t[3] < HAZARD_AREA[1]) return Reply.status(404);
        // One colour per mode, at the same index as in HAZARD_MODES.
        int[] colours = {0x80d04040, 0x80c08030, 0x804070e0, 0x80a04080, 0x80e0a020, 0x80e06060, 0x8060a060};
        return StubServer.image(256, 256, colours[HAZARD_MODES.indexOf(mode)], false);
    }

    /** The terms of use or the privacy policy as the content of the one place of page 1. */
    private Reply apiContent(Req r) {
        Map<String, Object> place = new LinkedHashMap<>();
        // r.at(2) is agreement or privacy. Agreement shows term_of_use and anything else shows
        // privacy_policy.
        place.put("content", pages.get(r.at(2).equals("agreement") ? "term_of_use" : "privacy_policy").getAsString());
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[]{"null", place});
        // The response type becomes agreementShow or privacyShow.
        return Reply.json(envelope(r.at(2) + "Show", rows, 1, 1));
    }

    /**
     * Images named in the data (attachments, profile images): a small picture coloured by its name;
     * sounds (.mp3 attachments): silence.
     */
    private static Reply image(Req r) throws Exception {
        // Lower-cased only for the extension tests; the colour below hashes the path as sent.
        String name = r.path.toLowerCase();
        if (name.endsWith(".mp3")) {
            // Silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, mono, 417 bytes each), one per
            // character of the path: a sound of a fraction of a second.
            byte[] mp3 = new byte[r.path.length() * 417];
            // Only each frame's four header bytes are set and the rest stays zero. A 30-character
            // path gives 30 frames, 12510 bytes.
            for (int i = 0; i < mp3.length; i += 417) {
                mp3[i] = (byte) 0xff;
                mp3[i + 1] = (byte) 0xfb;
                mp3[i + 2] = (byte) 0x90;
                mp3[i + 3] = (byte) 0xc4;
            }
            return new Reply(200, "audio/mpeg", mp3);
        }
        boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        // .jpg and .jpeg give a JPEG and .png a PNG; any other extension gives 404.
        if (!jpeg && !name.endsWith(".png")) return Reply.status(404);
        // The colour is the path's hash masked to 24 bits under full alpha, so each path always
        // gets the same picture.
        return StubServer.image(64, 64, 0xff000000 | (r.path.hashCode() & 0xffffff), jpeg);
    }
}
