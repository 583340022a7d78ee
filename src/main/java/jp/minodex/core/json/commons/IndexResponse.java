/*
 * Holds two collections of Commons records, one for general categories and one for JMX categories,
 * and turns them into display sections. getSortedCategories builds the section order: a pinned
 * first category, then categories in order of first appearance in the data, then any fixed
 * categories still missing. getSectionTitle maps a category to a string resource, and the category
 * getters filter one collection by exact category match through the private two-argument
 * getCommonsList. The public getCommonsList(String) reaches those getters by reflection, so each
 * category name must equal a getter name after "get".
 */
package jp.minodex.core.json.commons;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jp.minodex.disaster.otsu.R;

public class IndexResponse {
    /**
     * Selects which collection a lookup reads: COMMONS uses the commons field, JMX uses the jmx
     * field.
     */
    public enum IndexType {
        COMMONS,
        JMX
    }

    private Collection<Commons> commons;
    private Collection<Commons> jmx;

    public Collection<Commons> getCommons() {
        return commons;
    }

    public void setCommons(Collection<Commons> commons) {
        this.commons = commons;
    }

    public Collection<Commons> getJmx() {
        return jmx;
    }

    public void setJmx(Collection<Commons> jmx) {
        this.jmx = jmx;
    }

    public List<String> getSortedCommonsCategories() {
        return getSortedCategories(IndexType.COMMONS);
    }

    public List<String> getSortedJmxCategories() {
        return getSortedCategories(IndexType.JMX);
    }

    private List<String> getSortedCategories(IndexType t) {
        // Precondition: the chosen field is set and holds a List, since it is cast and then
        // iterated.
        List<Commons> list = (List<Commons>) commons;
        if (t == IndexType.JMX) {
            list = (List<Commons>) jmx;
        }
        List<String> sortedCategory = new ArrayList<String>();

        // 特別扱いするカテゴリ 避難勧告等
        if (t == IndexType.COMMONS) {
            // The pinned category goes first so its section always leads, whether or not any
            // record carries it; both loops below skip it as a duplicate.
            sortedCategory.add("EvacuationOrder");
        } else {
            // 気象警報等
            sortedCategory.add("WeatherEmergencyWarningsAndWarningsAndAdvisories");
        }

        // Appends each non-null category once, in the order it first appears in the data; the
        // pinned entry is already present, so it stays first even if it occurs later in the
        // records.
        for (Commons commons : list) {
            boolean isExist = false;
            for (String s : sortedCategory) {
                if (commons.getCommons_category() != null && commons.getCommons_category().equals(s)) {
                    isExist = true;
                }
            }
            if (commons.getCommons_category() != null && !isExist) {
                sortedCategory.add(commons.getCommons_category());
            }
        }

        // 順序
        String[] categories = {
                "CivilProtection",//住民に注意喚起
                "PSN",//避難訓練
                "GeneralInformation",
                "VolcanicCms",//火山関連ニュース
                "EvacuationOrder",//避難勧告
                "FamiliariseRiver",//河川防災カメラ
                "Shelter",//避難所マップ
        };
        if (t == IndexType.JMX) {
            //気象庁データ一覧
            categories = new String[]{
                    "WeatherEmergencyWarningsAndWarningsAndAdvisories",//気象警報・注意報等
                    "SedimentDisastersWarningFromJMA",//土砂災害警戒情報
                    "TornadoWarning",//竜巻 (突風) 等の危険度分布 (竜巻注意情報)
                    "FloodForecastingFromJMA",//指定河川洪水予報
                    "SeismicIntensityInformation",//地震速報（震度速報：震源でるまえ）
                    "EarthquakeAndSeismicIntensityInformation",//地震情報（震度3以上：震源でたあと）
                    "TsunamiForecast",//津波 (予報・注意報・警報)
                    "VolcanicForecastsAndWarnings"//噴火警報  (火口周辺規制)
            };
        }

        // Fills in fixed categories the data did not contain, in array order, so these sections
        // appear even with no matching records. Example for COMMONS with data categories Shelter,
        // EvacuationOrder, Shelter and null: the loop above gives EvacuationOrder, Shelter; this
        // loop then adds CivilProtection, PSN, GeneralInformation, VolcanicCms and
        // FamiliariseRiver, skipping EvacuationOrder and Shelter.
        for (String c : categories) {
            boolean isExist = false;
            for (String exist : sortedCategory) {
                if (exist.equals(c)) {
                    isExist = true;
                }
            }
            if (!isExist) {
                sortedCategory.add(c);
            }
        }

        return sortedCategory;
    }

    public String getSectionTitle(Context ctx, String category) {
        // Matching is exact and case-sensitive, and category must be non-null because equals is
        // called on it. A category with no branch, such as one that came only from the data,
        // yields an empty string rather than an error.
        if (category.equals("VolcanicCms")) {
            return ctx.getString(R.string.title_commons_section_volcanic_cms);
        } else if (category.equals("CivilProtection")) {
            return ctx.getString(R.string.title_commons_section_civil_protection);
        } else if (category.equals("EvacuationOrder")) {
            return ctx.getString(R.string.title_commons_section_evacuation_order);
        } else if (category.equals("Shelter")) {
            return ctx.getString(R.string.title_commons_section_shelter);
        } else if (category.equals("GeneralInformation")) {
            return ctx.getString(R.string.title_commons_section_general_information);
        } else if (category.equals("Event")) {
            // Event has a title here but is not in the fixed order list, so it becomes a section
            // only when some record carries that category.
            return ctx.getString(R.string.title_commons_section_event_);
        } else if (category.equals("FamiliariseRiver")) {
            return ctx.getString(R.string.title_commons_section_familiarise_river);
        } else if (category.equals("WeatherEmergencyWarningsAndWarningsAndAdvisories")) {
            return ctx.getString(R.string.title_commons_section_weather_emergency_warnings_and_warnings_and_advisories);
        } else if (category.equals("SedimentDisastersWarningFromJMA")) {
            return ctx.getString(R.string.title_commons_section_sediment_disasters_warning_from_jma);
        } else if (category.equals("TornadoWarning")) {
            return ctx.getString(R.string.title_commons_section_tornado_warning);
        } else if (category.equals("FloodForecastingFromJMA")) {
            return ctx.getString(R.string.title_commons_section_flood_forecasting_from_jma);
        } else if (category.equals("SeismicIntensityInformation")) {
            return ctx.getString(R.string.title_commons_section_seismic_intensity_information);
        } else if (category.equals("EarthquakeAndSeismicIntensityInformation")) {
            return ctx.getString(R.string.title_commons_section_earthquake_and_seismic_intensity_information);
        } else if (category.equals("TsunamiForecast")) {
            return ctx.getString(R.string.title_commons_section_tsunami_forecast);
        } else if (category.equals("VolcanicForecastsAndWarnings")) {
            return ctx.getString(R.string.title_commons_section_volcanic_forecasts_and_warnings);
        } else if (category.equals("PSN")) {
            return ctx.getString(R.string.title_commons_section_psn);
        }
        return "";
    }

    // "get" + method をリフレクションで呼び出す
    public List<Commons> getCommonsList(String method) {
        // getMethod finds only public methods, and this lookup finds only those taking no
        // arguments. For example, "TornadoWarning" calls getTornadoWarning. Any failure, including
        // a missing method, is logged and returns null.
        Class clazz = this.getClass();

        try {
            // Category strings from getSortedCategories are meant to be passed here: every name in
            // both fixed arrays has a matching public getter below, whereas a category that
            // appears only in the data may not, and then the lookup throws and null is returned.
            Method m = clazz.getMethod("get" + method);
            // For the category getters below, invoke runs the getter on this same object, so the
            // result is a freshly filtered list from the two-argument getCommonsList.
            return (List<Commons>) m.invoke(this);

        } catch (Exception e) {
            Log.w("IndexResponse", "getCommonsList failed for " + method, e);
        }
        return null;
    }

    /**
     * Each category getter below passes its own name and collection to the private overload;
     * method names must stay in step with the category strings so the reflective lookup keeps
     * finding them.
     */
    public List<Commons> getVolcanicCms() {
        return getCommonsList("VolcanicCms", IndexType.COMMONS);
    }

    public List<Commons> getCivilProtection() {
        return getCommonsList("CivilProtection", IndexType.COMMONS);
    }

    public List<Commons> getEvacuationOrder() {
        return getCommonsList("EvacuationOrder", IndexType.COMMONS);
    }

    public List<Commons> getPSN() {
        return getCommonsList("PSN", IndexType.COMMONS);
    }

    public List<Commons> getShelter() {
        return getCommonsList("Shelter", IndexType.COMMONS);
    }

    public List<Commons> getGeneralInformation() {
        return getCommonsList("GeneralInformation", IndexType.COMMONS);
    }

    public List<Commons> getEvent() {
        return getCommonsList("Event", IndexType.COMMONS);
    }

    public List<Commons> getFamiliariseRiver() {
        return getCommonsList("FamiliariseRiver", IndexType.COMMONS);
    }

    // JMX
    public List<Commons> getWeatherEmergencyWarningsAndWarningsAndAdvisories() {
        return getCommonsList("WeatherEmergencyWarningsAndWarningsAndAdvisories", IndexType.JMX);
    }

    public List<Commons> getSedimentDisastersWarningFromJMA() {
        return getCommonsList("SedimentDisastersWarningFromJMA", IndexType.JMX);
    }

    public List<Commons> getTornadoWarning() {
        return getCommonsList("TornadoWarning", IndexType.JMX);
    }

    public List<Commons> getFloodForecastingFromJMA() {
        return getCommonsList("FloodForecastingFromJMA", IndexType.JMX);
    }

    public List<Commons> getSeismicIntensityInformation() {
        return getCommonsList("SeismicIntensityInformation", IndexType.JMX);
    }

    public List<Commons> getEarthquakeAndSeismicIntensityInformation() {
        return getCommonsList("EarthquakeAndSeismicIntensityInformation", IndexType.JMX);
    }

    public List<Commons> getTsunamiForecast() {
        return getCommonsList("TsunamiForecast", IndexType.JMX);
    }

    public List<Commons> getVolcanicForecastsAndWarnings() {
        return getCommonsList("VolcanicForecastsAndWarnings", IndexType.JMX);
    }

    /**
     * Returns a new list on every call holding the records whose category equals the given string
     * exactly, in the collection's iteration order; records with a null category are skipped, and
     * no match gives an empty list, not null.
     */
    private List<Commons> getCommonsList(String category, IndexType type) {
        // Same field selection as getSortedCategories: COMMONS reads commons, JMX reads jmx.
        List<Commons> list = (List<Commons>) commons;
        if (type == IndexType.JMX) {
            list = (List<Commons>) jmx;
        }

        List<Commons> l = new ArrayList<Commons>();
        for (Commons c : list) {
            if (c.getCommons_category() != null && c.getCommons_category().equals(category)) {
                l.add(c);
            }
        }
        return l;
    }
}
