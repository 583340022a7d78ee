// Stand-in for the outside services the app fetches from (Google elevation, directions and Person Finder, GSI
// elevation and tiles): answers computed from the request and stubs/server/data (see stubs/server/README.md).
package stubserver;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

/**
 * Part of the stand-in server (see StubServer): the outside services. GSI elevation
 * (cyberjapandata2.gsi.go.jp) and GSI tiles (cyberjapandata.gsi.go.jp), Google elevation
 * (maps.googleapis.com) and walking directions (maps.google.co.jp), Google Person Finder search,
 * write and photos (www.google.org, google.org).
 */
class Outside {

    /**
     * Namespace bound to the pfif prefix of every search answer; the write status below declares
     * its own separate status namespace.
     */
    private static final String PFIF_NS = "http://zesty.ca/pfif/1.4";
    /** Walking speed of the routes, metres per minute. */
    private static final double WALK = 80;

    /**
     * Rows of elevation.csv as {lat, lng, elevation}. They are filled only by the constructor and
     * only read afterwards, so lookups take no lock.
     */
    private final List<double[]> elevations = new ArrayList<>();
    /** Person Finder records: PFIF person fields in order, notes under "notes". */
    private final List<Map<String, Object>> persons = new ArrayList<>();

    /**
     * A row whose lat, lng or elevation is missing or not a number makes parseDouble throw, so the
     * constructor fails instead of a later request.
     */
    Outside(File data) throws Exception {
        for (Map<String, String> row : StubServer.readCsv(data, "elevation.csv")) {
            elevations.add(new double[]{Double.parseDouble(row.get("lat")), Double.parseDouble(row.get("lng")), Double.parseDouble(row.get("elevation"))});
        }
        // Each JSON person keeps its fields other than notes as strings in file order.
        // appendFields later writes them out in that same order.
        for (JsonElement e : StubServer.readJson(data, "personfinder.json").getAsJsonArray()) {
            Map<String, Object> person = new LinkedHashMap<>();
            List<Map<String, Object>> notes = new ArrayList<>();
            for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                if (!field.getKey().equals("notes")) {
                    // getAsString throws on a nested object or array, so every person field other
                    // than notes must be a JSON primitive.
                    person.put(field.getKey(), field.getValue().getAsString());
                    continue;
                }
                for (JsonElement n : field.getValue().getAsJsonArray()) {
                    Map<String, Object> note = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> f : n.getAsJsonObject().entrySet()) note.put(f.getKey(), f.getValue().getAsString());
                    // This copies the id already put into person, so a note carries its person's
                    // id only when person_record_id comes before notes in the JSON object.
                    note.put("person_record_id", person.get("person_record_id"));
                    notes.add(note);
                }
            }
            // The notes list goes in last, after every string field. appendFields passes over it
            // because it is not a String.
            person.put("notes", notes);
            persons.add(person);
        }
    }

    /**
     * Dispatches on host, then on path. Null means no route of this class matched, and the request
     * is left to the caller.
     */
    Reply handle(Req r) throws Exception {
        switch (r.host) {
            case "cyberjapandata2.gsi.go.jp":
                return r.path.equals("/general/dem/scripts/getelevation.php") ? gsiElevation(r) : null;
            case "cyberjapandata.gsi.go.jp":
                // A tile path must have exactly five segments starting with xyz, e.g.
                // /xyz/std/12/3637/1612.png.
                return r.seg.size() == 5 && r.at(0).equals("xyz") ? gsiTile(r) : null;
            case "maps.googleapis.com":
            case "maps.google.co.jp":
                // Either Google maps host answers both the elevation path and the directions path.
                if (r.path.equals("/maps/api/elevation/json")) return googleElevation(r);
                if (r.path.equals("/maps/api/directions/json")) return directions(r);
                return null;
            case "www.google.org":
            case "google.org":
                if (r.path.equals("/personfinder/japan/api/search")) return personSearch(r);
                // Writes are accepted only as POST; searches and photos answer any method.
                if (r.path.equals("/personfinder/japan/api/write") && r.method.equals("POST")) return personWrite(r);
                if (r.path.equals("/personfinder/japan/photo") && r.query.containsKey("id")) {
                    // The id's hash, scaled and masked to 24 bits under full alpha, gives a stable
                    // colour, so the same id always gets the same picture.
                    return StubServer.image(96, 96, 0xff000000 | (r.query.get("id").hashCode() * 2654435 & 0xffffff), false);
                }
                return null;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- elevation

    /** Elevation table row nearest the point: {lat, lng, elevation, distance km}. */
    private double[] nearestElevation(double lat, double lng) {
        // best keeps the row plus its distance at index 3, so each comparison reads the current
        // best distance. An empty table returns null.
        double[] best = null;
        for (double[] e : elevations) {
            double d = StubServer.km(lat, lng, e[0], e[1]);
            // Strict less-than keeps the first of several rows at the same distance.
            if (best == null || d < best[3]) best = new double[]{e[0], e[1], e[2], d};
        }
        return best;
    }

    /** {"elevation": metres, "hsrc": source}; "-----" outside the table's area, as GSI answers outside its data. */
    private Reply gsiElevation(Req r) {
        Map<String, Object> json = new LinkedHashMap<>();
        double[] e = null;
        // This host takes lon, not lng. Without both parameters, e stays null.
        if (r.query.containsKey("lat") && r.query.containsKey("lon")) {
            e = nearestElevation(StubServer.number(r.query.get("lat")), StubServer.number(r.query.get("lon")));
        }
        // More than 10 km from the nearest row, or no point given, answers "-----" in both fields.
        // For example, a point 12 km from every row gets "-----".
        if (e == null || e[3] > 10) {
            json.put("elevation", "-----");
            json.put("hsrc", "-----");
        } else {
            json.put("elevation", e[2]);
            json.put("hsrc", "5m（レーザ）");
        }
        return Reply.json(json);
    }

    /** Google elevation results for one location. */
    private Reply googleElevation(Req r) {
        Map<String, Object> json = new LinkedHashMap<>();
        List<Object> results = new ArrayList<>();
        json.put("results", results);
        // The key is checked before locations is parsed, so a keyless request gets REQUEST_DENIED
        // with empty results even when its point is bad.
        if (!r.query.containsKey("key")) {
            json.put("error_message", "You must use an API key to authenticate each request to Google Maps Platform APIs.");
            json.put("status", "REQUEST_DENIED");
            return Reply.json(json);
        }
        double[] point;
        try {
            // locations is read as a single point. A value latLng cannot parse gives
            // INVALID_REQUEST.
            point = StubServer.latLng(r.query.get("locations"));
        } catch (Exception e) {
            json.put("status", "INVALID_REQUEST");
            return Reply.json(json);
        }
        // Unlike the GSI answer there is no distance cut-off: the nearest row's elevation is
        // returned however far away it is.
        double[] e = nearestElevation(point[0], point[1]);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("elevation", e[2]);
        result.put("location", location(point[0], point[1]));
        result.put("resolution", 30.0);
        results.add(result);
        json.put("status", "OK");
        return Reply.json(json);
    }

    /**
     * {lat, lng} map shared by the bounds, the leg and step ends, and the elevation result.
     */
    private static Map<String, Object> location(double lat, double lng) {
        Map<String, Object> l = new LinkedHashMap<>();
        l.put("lat", lat);
        l.put("lng", lng);
        return l;
    }

    // ---------------------------------------------------------------- directions

    /**
     * A walking route in Google's format: first along the meridian to the destination's
     * latitude, then along the parallel to it; distances, durations, steps and encoded polylines.
     */
    private Reply directions(Req r) {
        Map<String, Object> json = new LinkedHashMap<>();
        List<Object> routes = new ArrayList<>();
        double[] o, d;
        try {
            o = StubServer.latLng(r.query.get("origin"));
            d = StubServer.latLng(r.query.get("destination"));
        } catch (Exception e) {
            json.put("routes", routes);
            json.put("status", "INVALID_REQUEST");
            return Reply.json(json);
        }
        // The mode is only echoed, upper-cased, as every step's travel_mode. It defaults to
        // WALKING, and distances and times always use the walking speed.
        String mode = r.query.getOrDefault("mode", "walking").toUpperCase(Locale.ROOT);
        // The corner has the destination's latitude and the origin's longitude. The first segment
        // therefore runs north or south, and the second runs east or west.
        double[] corner = {d[0], o[1]};
        List<double[]> points = new ArrayList<>(Arrays.asList(o, corner, d));
        List<Object> steps = new ArrayList<>();
        double total = 0;
        for (int i = 0; i + 1 < points.size(); i++) {
            double[] a = points.get(i), b = points.get(i + 1);
            double metres = StubServer.km(a[0], a[1], b[0], b[1]) * 1000;
            // A segment under 1 m is dropped, except the second when the first was dropped too, so
            // a route always has at least one step. With origin equal to destination, this gives a
            // single 0 m step from the corner.
            if (metres < 1 && !(i == 1 && steps.isEmpty())) continue;
            // The first segment is named by north or south, the second by east or west. Equal
            // coordinates count as north or east.
            String way = i == 0 ? (b[0] >= a[0] ? "北" : "南") : (b[1] >= a[1] ? "東" : "西");
            Map<String, Object> step = leg(a, b, metres);
            step.put("html_instructions", "<b>" + way + "</b>に進む");
            step.put("polyline", polyline(Arrays.asList(a, b)));
            step.put("travel_mode", mode);
            steps.add(step);
            // total sums only the kept steps, so a dropped sub-metre segment adds nothing to the
            // leg or the summary.
            total += metres;
        }
        Map<String, Object> leg = leg(o, d, total);
        // The addresses are just the coordinates, with six decimals.
        leg.put("start_address", String.format(Locale.ROOT, "%.6f,%.6f", o[0], o[1]));
        leg.put("end_address", String.format(Locale.ROOT, "%.6f,%.6f", d[0], d[1]));
        leg.put("steps", steps);
        Map<String, Object> route = new LinkedHashMap<>();
        Map<String, Object> bounds = new LinkedHashMap<>();
        // The bounds from the two ends are enough, because the corner mixes their coordinates and
        // so lies inside their box.
        bounds.put("northeast", location(Math.max(o[0], d[0]), Math.max(o[1], d[1])));
        bounds.put("southwest", location(Math.min(o[0], d[0]), Math.min(o[1], d[1])));
        route.put("bounds", bounds);
        route.put("legs", Arrays.asList(leg));
        // The overview line always runs through all three points, including a corner whose step
        // was dropped.
        route.put("overview_polyline", polyline(points));
        // For example, 1500 m gives the summary 徒歩 1.5 km・19分, since 1500 / 80 = 18.75 minutes
        // rounds to 19.
        route.put("summary", "徒歩 " + distanceText(total) + "・" + durationText(total));
        route.put("warnings", new ArrayList<Object>());
        routes.add(route);
        json.put("routes", routes);
        json.put("status", "OK");
        return Reply.json(json);
    }

    /**
     * Used for every step and for the whole leg. The duration value is in seconds (metres / 80 *
     * 60), while its text is in minutes: 400 m gives 300 and 5分.
     */
    private static Map<String, Object> leg(double[] a, double[] b, double metres) {
        Map<String, Object> leg = new LinkedHashMap<>();
        leg.put("distance", valueText(Math.round(metres), distanceText(metres)));
        leg.put("duration", valueText(Math.round(metres / WALK * 60), durationText(metres)));
        leg.put("start_location", location(a[0], a[1]));
        leg.put("end_location", location(b[0], b[1]));
        return leg;
    }

    private static Map<String, Object> valueText(long value, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("text", text);
        m.put("value", value);
        return m;
    }

    private static String distanceText(double metres) {
        // The switch tests the unrounded value, so 999.6 m reads 1000 m while 1234 m reads 1.2 km.
        return metres >= 1000 ? String.format(Locale.ROOT, "%.1f km", metres / 1000) : Math.round(metres) + " m";
    }

    private static String durationText(double metres) {
        // Never under one minute, even for 0 m. For example, 100 m is 1.25 minutes and shows 1分.
        return Math.max(1, Math.round(metres / WALK)) + "分";
    }

    /** Google's encoded polyline of the points. */
    private static Map<String, Object> polyline(List<double[]> points) {
        // Each coordinate is rounded to units of 1e-5 degrees and encoded as its difference from
        // the previous point. The first point is encoded against zero.
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                // The delta is shifted left by one, and negatives are inverted, so the sign ends
                // up in the lowest bit: -1 becomes ~(-2) = 1, and +1 becomes 2.
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                // The value goes out in 5-bit chunks, lowest first. Every chunk but the last
                // carries the 0x20 flag, and each has 63 added to make a printable character: v =
                // 2 gives the single character A.
                while (v >= 0x20) {
                    sb.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                sb.append((char) (v + 63));
            }
            // Updated only after both deltas are written, so latitude and longitude are each
            // encoded against the previous point's matching coordinate.
            lastLat = lat;
            lastLng = lng;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("points", sb.toString());
        return m;
    }

    // ---------------------------------------------------------------- Person Finder

    /** PFIF 1.4 persons whose names hold every word of q, newest first, max_results from skip. */
    private Reply personSearch(Req r) {
        // A missing or empty key gives 403 before anything else. Only after that does a missing or
        // blank q give 400.
        if (r.query.getOrDefault("key", "").isEmpty()) return Reply.status(403);
        String q = r.query.get("q");
        if (q == null || q.trim().isEmpty()) return Reply.status(400);
        // max_results defaults to 100 and is capped at 200. skip defaults to 0, and an unparseable
        // value of either falls back to its default.
        int max = Math.min(200, intOr(r.query.get("max_results"), 100));
        int skip = intOr(r.query.get("skip"), 0);
        List<Map<String, Object>> found = new ArrayList<>();
        // Takes the same lock that personWrite holds while replacing entries in the list.
        synchronized (persons) {
            for (Map<String, Object> p : persons) {
                // Missing name fields count as empty strings. The four names are joined with
                // spaces and lower-cased, so matching is a plain substring test.
                String names = (p.getOrDefault("full_name", "") + " " + p.getOrDefault("given_name", "") + " "
                        + p.getOrDefault("family_name", "") + " " + p.getOrDefault("alternate_names", "")).toLowerCase(Locale.ROOT);
                boolean all = true;
                // Splits on ASCII whitespace and the ideographic space U+3000, and every word must
                // occur somewhere. An empty word, as from a leading space, matches anything, so
                // "yamada taro" matches a person named Taro Yamada.
                for (String word : q.toLowerCase(Locale.ROOT).split("[\\s\u3000]+")) all &= word.isEmpty() || names.contains(word);
                if (all) found.add(p);
            }
        }
        // Sorts by entry_date as a string, descending. This is newest first only while all dates
        // share one fixed-width format; a missing date compares as "null".
        found.sort((a, b) -> String.valueOf(b.get("entry_date")).compareTo(String.valueOf(a.get("entry_date"))));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<pfif:pfif xmlns:pfif=\"" + PFIF_NS + "\">\n");
        // The window is clamped to the list: with 5 found, skip 3 and max 100 it holds persons 3
        // and 4, and a skip past the end gives an empty pfif element.
        for (Map<String, Object> p : found.subList(Math.min(skip, found.size()), Math.min(found.size(), skip + max))) {
            xml.append("  <pfif:person>\n");
            appendFields(xml, p, "    ");
            // Every stored person has a notes list, because both the constructor and personWrite
            // put one in.
            @SuppressWarnings("unchecked") List<Map<String, Object>> notes = (List<Map<String, Object>>) p.get("notes");
            for (Map<String, Object> note : notes) {
                xml.append("    <pfif:note>\n");
                appendFields(xml, note, "      ");
                xml.append("    </pfif:note>\n");
            }
            xml.append("  </pfif:person>\n");
        }
        xml.append("</pfif:pfif>\n");
        return Reply.text("application/xml", xml.toString());
    }

    /**
     * Writes each non-empty String field as a pfif element, in map order, and passes over the
     * notes list and null values. The ampersand is escaped first so the later entities are not
     * escaped twice.
     */
    private static void appendFields(StringBuilder xml, Map<String, Object> fields, String indent) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (!(f.getValue() instanceof String) || ((String) f.getValue()).isEmpty()) continue;
            String text = ((String) f.getValue()).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            xml.append(indent).append("<pfif:").append(f.getKey()).append('>').append(text).append("</pfif:").append(f.getKey()).append(">\n");
        }
    }

    /**
     * Stores the posted PFIF persons with their notes, which later searches find; a
     * person_record_id already stored is replaced. Answers the write status.
     */
    private Reply personWrite(Req r) {
        if (r.query.getOrDefault("key", "").isEmpty()) return Reply.status(403);
        List<Map<String, Object>> posted = new ArrayList<>();
        int notes = 0;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness makes getLocalName return names such as person and note. Without
            // it getLocalName gives null and nothing would match.
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
            // Only direct children of the root element whose local name is person are read, in any
            // namespace.
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element) || !"person".equals(n.getLocalName())) continue;
                Map<String, Object> person = new LinkedHashMap<>();
                List<Map<String, Object>> personNotes = new ArrayList<>();
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (!(c instanceof Element)) continue;
                    // Note elements become field maps in the person's notes. Every other child
                    // element becomes a person field holding its trimmed text.
                    if ("note".equals(c.getLocalName())) personNotes.add(fields(c));
                    else person.put(c.getLocalName(), c.getTextContent().trim());
                }
                // One person without a record id rejects the whole post with 400. Nothing is
                // stored, because storing starts only after every person has parsed.
                if (String.valueOf(person.getOrDefault("person_record_id", "")).isEmpty()) return Reply.status(400);
                person.put("notes", personNotes);
                posted.add(person);
                notes += personNotes.size();
            }
        } catch (Exception e) {
            // Malformed XML, an empty body or any other parse failure also gives 400.
            return Reply.status(400);
        }
        // An existing person with the same id is removed before the new one is appended, so a
        // replaced person moves to the end of the list. When one post holds an id twice, its last
        // copy is the one kept.
        synchronized (persons) {
            for (Map<String, Object> person : posted) {
                persons.removeIf(p -> p.get("person_record_id").equals(person.get("person_record_id")));
                persons.add(person);
            }
        }
        // Both counts are reported as parsed and as written, with none skipped.
        String status = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status:status xmlns:status=\"http://zesty.ca/pfif/1.4/status\">\n"
                + write("pfif:person", posted.size()) + write("pfif:note", notes) + "</status:status>\n";
        return Reply.text("application/xml", status);
    }

    private static String write(String type, int written) {
        return "  <status:write>\n    <status:record_type>" + type + "</status:record_type>\n    <status:parsed>" + written
                + "</status:parsed>\n    <status:written>" + written + "</status:written>\n    <status:skipped>0</status:skipped>\n  </status:write>\n";
    }

    /**
     * Flattens one note into a map of child element names to their trimmed text content. Nested
     * elements collapse into their text.
     */
    private static Map<String, Object> fields(Node element) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Node c = element.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) map.put(c.getLocalName(), c.getTextContent().trim());
        }
        return map;
    }

    /**
     * Null, empty or non-numeric input returns the fallback, because parseInt throws
     * NumberFormatException for each.
     */
    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return fallback;
        }
    }

    // ---------------------------------------------------------------- GSI tiles

    /** /xyz/<std|pale|ort|relief>/<z>/<x>/<y>.<png|jpg>: a 256 px tile, a light and a dark shade in a checkerboard. */
    private Reply gsiTile(Req r) throws Exception {
        String id = r.at(1);
        // The last segment must be exactly a tile number, a dot and an extension.
        String[] file = r.at(4).split("\\.");
        List<String> ids = Arrays.asList("std", "pale", "ort", "relief");
        int[][] colours = {{0xfff2efe9, 0xffe8e4dc}, {0xfffafaf8, 0xfff0f0ec}, {0xff4f6b3a, 0xff5d7a45}, {0xffd8c8a8, 0xffccb995}};
        // Highest zoom per layer, in the order of ids; relief stops at 15.
        int[] maxZoom = {18, 18, 18, 15};
        int type = ids.indexOf(id);
        // ort must end in jpg and the other layers in png. An unknown layer or a wrong extension
        // gives 404.
        if (type < 0 || file.length != 2 || !file[1].equals(type == 2 ? "jpg" : "png")) return Reply.status(404);
        int z, x, y;
        try {
            z = Integer.parseInt(r.at(2));
            x = Integer.parseInt(r.at(3));
            y = Integer.parseInt(file[0]);
        } catch (NumberFormatException e) {
            return Reply.status(404);
        }
        // x and y must lie in 0 to 2^z - 1, e.g. 0 to 3 at z = 2. Anything outside, or a zoom
        // above the layer's maximum, gives 404.
        if (z > maxZoom[type] || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) return Reply.status(404);
        // (x + y) & 1 alternates the two shades between neighbouring tiles, so the map shows a
        // checkerboard. The last argument is true only for the jpg layer, matching the JPEG flag
        // that OwnApi passes to the same method.
        return StubServer.image(256, 256, colours[type][(x + y) & 1], type == 2);
    }
}
