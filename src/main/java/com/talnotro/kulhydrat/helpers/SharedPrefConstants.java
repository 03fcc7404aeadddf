/*
 * Holds string names used as SharedPreferences keys, so every caller uses the same spelling of
 * each key.
 */
package com.talnotro.kulhydrat.helpers;

public class SharedPrefConstants {

    public static String SHARED_PREF_KEY_HELPER = "SharedPrefConstants";

    public static String SHARED_PREF_KEY_HAS_LOADED_FIRST_UMBRACO_CONTENT = "IsFirstLoadFromUmbraco";

    public static String SHARED_PREF_KEY_VERSION_HISTORY_ENTRY = "VersionChangeHistoryEntry";

    public static String SHARED_PREF_KEY_LAST_UPDATE_DATE_ENTRY = "LastUpdateDateEntry";
}
