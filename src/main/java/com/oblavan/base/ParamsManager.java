/*
 * Reads configuration values through Settings.getStringOrNull, trims them, converts them to
 * boolean, number, color or plain string, and keeps converted results in a HashMap keyed by
 * parameter name. Each named accessor at the end passes a fixed key and a default to one typed
 * getter. The boolean, number and color getters check the cache first, parse on a miss, and store
 * whatever they produce, including the default. A later change to the underlying setting is
 * therefore not seen for a key once it has been read, while string parameters are read fresh on
 * every call.
 */
package com.oblavan.base;

import android.graphics.Color;

import com.oblavan.furetutils.Strings;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;

public class ParamsManager {

    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final ParamsManager ourInstance = new ParamsManager();
    static Object NULL = 0;
    /**
     * Values are Boolean, Number or Integer depending on which getter stored them, so each key
     * must be read through one typed getter only, because a second getter's cast would throw
     * ClassCastException.
     */
    protected HashMap<String, Object> _cachedParams = new HashMap<String, Object>();


    public static ParamsManager getInstance() {
        return ourInstance;
    }
    private ParamsManager() {
    }

    protected Object getCachedValueForKey (String key) {
        return _cachedParams.get(key);
    }

    protected void setCachedValueForKey (String key, Object value) {
        _cachedParams.put(key, value);
    }

    /**
     * A missing setting becomes the empty string, so callers never see null. Empty input then
     * falls through to the default in the boolean getter, fails parsing in the number getter, and
     * is under six characters in the color getter.
     */
    protected String getTrimValueForKey (String key) {
        // no caching here
        String value = Settings.getStringOrNull(key);
        if (value == null) {
            return "";
        }
        return value.trim();

    }

    /**
     * Matching ignores case after trimming, so " Yes " gives true, "KO" gives false, and "2" or ""
     * gives defaultValue; the chosen value is cached either way.
     */
    protected boolean getBoolParamForKey (String key, boolean defaultValue) {
        Boolean result = (Boolean)getCachedValueForKey(key);
        if (result == null) {
            String objValue = getTrimValueForKey(key);
            if (objValue.equalsIgnoreCase("1") || objValue.equalsIgnoreCase("true") || objValue.equalsIgnoreCase("yes") || objValue.equalsIgnoreCase("ok")) {
                result = new Boolean(true);
            } else if (objValue.equalsIgnoreCase("0") || objValue.equalsIgnoreCase("false") || objValue.equalsIgnoreCase("no") || objValue.equalsIgnoreCase("nok") || objValue.equalsIgnoreCase("ko")) {
                result = new Boolean(false);
            } else {
                result = defaultValue;
            }
            setCachedValueForKey(key, result);

        }
        return result;
    }

    protected String getStringParamForKey (String key){
        return getTrimValueForKey(key);
    }

    /**
     * NumberFormat.getInstance follows the device's default locale for separators. parse reads a
     * leading number and ignores trailing text, so "12abc" gives 12, while an empty or non-numeric
     * string throws ParseException and yields defaultValue. The result may be a Long or a Double.
     */
    protected Number getNumberParamForKey (String key, Number defaultValue) {
        Number result = (Number)getCachedValueForKey(key);
        if (result == null) {
            String objValue = getTrimValueForKey(key);
            NumberFormat format = NumberFormat.getInstance();
            try {
                result = format.parse(objValue);
            } catch (ParseException e) {
                result = defaultValue;
            }
            setCachedValueForKey(key, result);
        }
        return result;

    }

    /**
     * Strings under six characters take defaultValue without being parsed; longer ones are handed
     * as they are to Strings.colorIntFromString, and the returned int is cached.
     */
    protected int getColorParamKey (String key, int defaultValue) {
        Integer result = (Integer)getCachedValueForKey(key);
        if (result == null) {
            String objValue = getTrimValueForKey(key);
            if (objValue.length() < 6) {
                result = defaultValue;
            } else {
                result = Strings.colorIntFromString(objValue);
            }
            setCachedValueForKey(key, result);
        }
        return result;
    }    //**** List of defined params ****
    /**
     * Every accessor below uses its own method name as the key. The second argument is what it
     * returns when the setting is absent or not a recognised token.
     */
    public boolean DONT_REMOVE_NOTIF_BADGE_AT_LAUNCH_IF_PLAYER_WAITS_FOR_RIDDLE_UNLOCK() {
        return getBoolParamForKey("DONT_REMOVE_NOTIF_BADGE_AT_LAUNCH_IF_PLAYER_WAITS_FOR_RIDDLE_UNLOCK", true);
    }
    public boolean SHOW_REMAINING_LIVES_WHEN_POSSIBLE() {
        return getBoolParamForKey("SHOW_REMAINING_LIVES_WHEN_POSSIBLE", false);
    }
    /**
     * Returns an ARGB int; the default is opaque black.
     */
    public int REMAINING_LIVES_TEXT_COLOR() {
        return getColorParamKey("REMAINING_LIVES_TEXT_COLOR", Color.BLACK);
    }
    public boolean LAUNCH_CIRCUIT_AUTOMATICALLY_AFTER_PUSH_NOTIFICATION() {
        return getBoolParamForKey("LAUNCH_CIRCUIT_AUTOMATICALLY_AFTER_PUSH_NOTIFICATION", true);
    }

    public boolean LAUNCH_LAST_PLAYED_CIRCUIT() {
        return getBoolParamForKey("LAUNCH_LAST_PLAYED_CIRCUIT", false);
    }

    public boolean DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED() {
        return getBoolParamForKey("DONT_SHOW_PORTAL_ONCE_ONE_CIRCUIT_DOWNLOADED", false);
    }

    public boolean ALWAYS_SHOW_BACK_TO_PORTAL_BUTTON() {
        return getBoolParamForKey("ALWAYS_SHOW_BACK_TO_PORTAL_BUTTON", false);
    }
    public boolean DONT_SHOW_EXIT_TO_PORTAL_BUTTON_IN_NAVBAR() {
        return getBoolParamForKey("DONT_SHOW_EXIT_TO_PORTAL_BUTTON_IN_NAVBAR", false);
    }
    public boolean DONT_GO_BACK_TO_PORTAL() {
        return getBoolParamForKey("DONT_GO_BACK_TO_PORTAL", false);
    }
    public boolean NO_RESTART_MENU_OPTION_IN_GAME() {
        return getBoolParamForKey("NO_RESTART_MENU_OPTION_IN_GAME", false);
    }
    public boolean NO_UPDATE_MENU_OPTION_IN_GAME() {
        return getBoolParamForKey("NO_UPDATE_MENU_OPTION_IN_GAME", false);
    }
    public boolean NO_SHARING_MENU_OPTION_IN_GAME() {
        return getBoolParamForKey("NO_SHARING_MENU_OPTION_IN_GAME", false);
    }
    public boolean NO_QUIT_MENU_OPTION_IN_GAME() {
        return getBoolParamForKey("NO_QUIT_MENU_OPTION_IN_GAME", false);
    }

    public boolean SHOW_EXIT_TO_PORTAL_BUTTON_WHEN_BACK_BUTTON_SHOWN_IN_NAVBAR() {
        return getBoolParamForKey("SHOW_EXIT_TO_PORTAL_BUTTON_WHEN_BACK_BUTTON_SHOWN_IN_NAVBAR", false);
    }
    public boolean AR_GAME_POPUP_WARNING() {
        return getBoolParamForKey("AR_GAME_POPUP_WARNING", false);
    }
    public boolean AR_GAME_POPUP_WARNING_EVERYTIME() {
        return getBoolParamForKey("AR_GAME_POPUP_WARNING_EVERYTIME", false);
    }

    public boolean DONT_REMEMBER_LAST_RIDDLE_IF_NOT_PLAYED_IN_RIDDLE_TAB() {
        return getBoolParamForKey("DONT_REMEMBER_LAST_RIDDLE_IF_NOT_PLAYED_IN_RIDDLE_TAB", false);
    }

    /**
     * Not cached, so each call reads the setting again, and it returns "" rather than null when
     * the setting is absent.
     */
    public String APP_TUTORIAL() {
        return getStringParamForKey("APP_TUTORIAL");
    }

    public String APP_TUTORIAL_LANGS() {
        return getStringParamForKey("APP_TUTORIAL_LANGS");
    }

    public boolean SHOW_INDEX_RIDDLES_MENU() {
        return getBoolParamForKey("SHOW_INDEX_RIDDLES_MENU", true);
    }
    public boolean SHOW_VERTICAL_LINE_RIDDLES_MENU() {
        return getBoolParamForKey("SHOW_VERTICAL_LINE_RIDDLES_MENU", true);
    }

    public boolean NO_BACK_ON_INTERRUPTED_CIRCUIT_DESCRIPTION() {
        return getBoolParamForKey("NO_BACK_ON_INTERRUPTED_CIRCUIT_DESCRIPTION", false);
    }
    public boolean LAUNCH_LAST_PLAYED_CIRCUIT_EVEN_IF_STARTING_CIRCUIT() {
        return getBoolParamForKey("LAUNCH_LAST_PLAYED_CIRCUIT_EVEN_IF_STARTING_CIRCUIT", false);
    }

    public boolean DONT_SHOW_UPDATE_WARNING() {
        return getBoolParamForKey("DONT_SHOW_UPDATE_WARNING", false);
    }
    public boolean SKIP_CIRCUIT_DESCRIPTION_IF_DOWNLOADED() {
        return getBoolParamForKey("SKIP_CIRCUIT_DESCRIPTION_IF_DOWNLOADED", true);
    }
    public boolean SHOW_PORTAL_CELL_BANNER_IMAGES_IF_AVAILABLE() {
        return getBoolParamForKey("SHOW_PORTAL_CELL_BANNER_IMAGES_IF_AVAILABLE", false);
    }
    public boolean PRELOAD_PORTAL_SEARCH_CIRCUIT_IMAGES() {
        return getBoolParamForKey("PRELOAD_PORTAL_SEARCH_CIRCUIT_IMAGES", false);
    }
    public boolean OFFLINE_MAPS_CLUSTERING() {
        return getBoolParamForKey("OFFLINE_MAPS_CLUSTERING", false);
    }

    public boolean OFFLINE_MAPS_REGROUP_ANNOTATIONS_SAME_COORDINATE() {
        //by default, only one annotation is shown on a given coordinate
        return getBoolParamForKey("OFFLINE_MAPS_REGROUP_ANNOTATIONS_SAME_COORDINATE", true);
    }

    /**
     * A value such as "2.7" parses to a Double and intValue truncates it to 2; a missing or
     * unparsable value gives 0.
     */
    public int XML_MAX_FORMAT_VERSION() {
        return getNumberParamForKey("XML_MAX_FORMAT_VERSION", 0).intValue();
    }

    public boolean IN_APP_PURCHASES() {
        return getBoolParamForKey("IN_APP_PURCHASES", true);

    }
}
