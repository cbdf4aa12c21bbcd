/*
 * Keeps a map of supported language or country codes to display names in the static sLanguagesMap.
 * It fills the map from a web service, caches it as JSON in shared preferences, and refreshes a
 * zip of language images when the list changes. The category_filter resource selects between a
 * JSON language list and a line-based country list, and also picks which preference key holds the
 * user's chosen filter. Downloads fall back to loadLanguages when no usable reply arrives, and
 * removeLanguages clears both the cache and the map when the server reports an error.
 */
package it.gear.mobilereplica.controller;

import android.content.Context;
import android.content.SharedPreferences;

import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;
import it.gear.mobilereplica.utils.MRConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageController {

    private static final String LANGUAGE_JSON_KEY = "languages";
    private static final String NAME_JSON_KEY = "name";
    private static final String ID_JSON_KEY = "id";
    /**
     * The map keeps insertion order, so names stay in server order. A successful JSON download
     * replaces it, while the country parser and loadLanguages only add to it.
     */
    public static LinkedHashMap<String, String> sLanguagesMap = new LinkedHashMap<>();
    public static final String ALL = "all";
    private static final String LANGUAGES_MAP = "LANG_MAP";
    public static final String LANGUAGES = "LANGUAGES";
    public static final String LANGUAGE_FILTER = "LANGUAGE_FILTER";
    public static final String COUNTRY_FILTER = "COUNTRY_FILTER";

    /**
     * The error code defaults to -1, so 0 means success, a positive code clears the cached list,
     * and a missing code or no reply falls back to the cache. A successful reply with an empty
     * list clears the map in memory but leaves the saved copy. The last URL argument is 0 for an
     * industrial device and 1 otherwise.
     */
    public static void downloadSupportedLanguages(Context context) {
        try {
            if (!context.getResources().getBoolean(R.bool.category_filter)) {
                downloadSupportedCountries(context);
                return;
            }
            String user = StringUtils.isEmpty(DataHolder.mUser) ? "" :
                    URLEncoder.encode(DataHolder.mUser, "utf-8");
            String url = DataHolder.mBaseUrl +
                    context.getString(R.string.download_languages, user, Locale.getDefault(),
                            DeviceStatController.isIndustrialDevice(context) ? 0 : 1);
            JSONObject response = WebserviceController.getNewInstance().callWebService(url, true);
            if (response != null && response.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) == 0) {
                JSONArray languages = response.optJSONArray(LANGUAGE_JSON_KEY);
                if (languages != null && languages.length() > 0) {
                    sLanguagesMap = new LinkedHashMap<>();
                    JSONObject item;
                    for (int i = 0; i < languages.length(); i++) {
                        item = (JSONObject) languages.get(i);
                        sLanguagesMap.put(item.optString(ID_JSON_KEY), item.optString(NAME_JSON_KEY));
                    }
                    downloadLanguageResources(context);
                    saveLanguages(context);
                } else {
                    if (sLanguagesMap != null) sLanguagesMap.clear();
                }
            } else if (response != null &&
                    response.optInt(MRConstants.JsonErrorKeys.ERROR_CODE.toString(), -1) > 0) {
                removeLanguages(context);
            } else {
                // Try loading languages from cache
                loadLanguages(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reply is read line by line: a <key> line sets the current key, and a later line
     * containing "string" stores its <string> text under that key. For example, <key>it</key>
     * followed by <string>Italia</string> maps it to Italia. The map is not cleared first, and a
     * line without both tags stores null.
     */
    private static void downloadSupportedCountries(Context context) {
        try {
            InputStream is = WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + "downloadLanguages");
            String key = "";
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String strLine;
                while ((strLine = br.readLine()) != null) {
                    if (strLine.contains("<key>")) {
                        key = StringUtils.substringBetween(strLine, "<key>", "</key>");
                    } else if (strLine.contains("string")) {
                        sLanguagesMap.put(key, StringUtils.substringBetween(strLine, "<string>", "</string>"));
                    }
                }
                downloadLanguageResources(context);
                saveLanguages(context);
                br.close();
                is.close();
            } else {
                loadLanguages(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map is saved as one JSON object, such as {"it":"Italia"}, and remove and put are each
     * committed synchronously.
     */
    private static void saveLanguages(Context context) {
        SharedPreferences languagesPref = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE);
        if (languagesPref != null) {
            JSONObject supLanguagesJson = new JSONObject(sLanguagesMap);
            String languages = supLanguagesJson.toString();
            SharedPreferences.Editor editor = languagesPref.edit();
            editor.remove(LANGUAGES_MAP).commit();
            editor.putString(LANGUAGES_MAP, languages).commit();
        }
    }

    /**
     * Saved entries are added without clearing the map. With nothing saved, the default "{}" adds
     * nothing. A value that is not a string throws and stops the loop, and the entries added
     * before it are kept.
     */
    public static void loadLanguages(Context context) {
        SharedPreferences languagesPref = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE);
        if (languagesPref != null) {
            try {
                String languages = languagesPref.getString(LANGUAGES_MAP, new JSONObject().toString());
                JSONObject supLanguagesJson = new JSONObject(languages);
                Iterator<String> keys = supLanguagesJson.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    sLanguagesMap.put(key, (String) supLanguagesJson.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The image zip is downloaded and unzipped into the files directory only when the MD5 of the
     * map's text differs from the stored hash. Because order counts, the same codes in a new order
     * also trigger a download. The hash is stored only after the unzip succeeds, so a failed
     * attempt runs again on the next call.
     */
    private static void downloadLanguageResources(Context context) {
        try {
            SharedPreferences languagesPref = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE);
            final String LANG_MD5 = "LANG_MD5";
            // Check changes on languages list
            if (!languagesPref.getString(LANG_MD5, "").equals(Common.md5(sLanguagesMap.toString()))) {
                InputStream is = WebserviceController.getNewInstance().returnInStream(DataHolder.mBaseUrl + "downloadImageResources");
                if (is != null) {
                    String filePath = context.getFilesDir().getAbsolutePath() + File.separator;
                    final String fileName = "downloadImageResources";
                    Common.saveFile(context, is, fileName);
                    Common.unzip(filePath, fileName, false);
                    File downloadFile = new File(filePath + fileName);
                    downloadFile.delete();
                    is.close();
                    SharedPreferences.Editor editor = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE).edit();
                    editor.remove(LANG_MD5).commit();
                    editor.putString(LANG_MD5, Common.md5(sLanguagesMap.toString())).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the full path of the first file in the languages folder whose name starts with
     * "flag_" plus the code when isCast is true, or "country_" plus the code otherwise. A missing
     * folder or no match gives "". Matching is by prefix, so "it" also matches a longer name, and
     * the listing order decides which file wins.
     */
    public static String getLangImageName(Context context, String langCode, boolean isCast) {
        try {
            String folderPath = context.getFilesDir().getAbsolutePath() + File.separator + "languages" + File.separator;
            File f = new File(folderPath);
            String[] content = f.list();
            if (content == null) return "";
            for (String file : content) {
                if (isCast && file.startsWith("flag_" + langCode)) return folderPath + file;
                else if (!isCast && file.startsWith("country_" + langCode)) return folderPath + file;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    static void removeLanguages(Context context) {
        SharedPreferences languagesPref = context.getSharedPreferences(LANGUAGES, Context.MODE_PRIVATE);
        if (languagesPref != null) {
            languagesPref.edit().remove(LANGUAGES_MAP).commit();
            if (sLanguagesMap != null) sLanguagesMap.clear();
        }
    }

    /**
     * The key depends on category_filter, so a value saved under one setting is not seen by
     * getSavedLanguage under the other, which then returns ALL.
     */
    public static void saveLanguage(Context context, String language) {
        String filter;
        if (context.getResources().getBoolean(R.bool.category_filter))
            filter = LANGUAGE_FILTER;
        else filter = COUNTRY_FILTER;
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(filter).commit();
            editor.putString(filter, language).commit();
        }
    }

    public static String getSavedLanguage(Context context) {
        String filter;
        if (context.getResources().getBoolean(R.bool.category_filter))
            filter = LANGUAGE_FILTER;
        else filter = COUNTRY_FILTER;
        return context.getSharedPreferences(context.getString(R.string.shared_pref_name), Context.MODE_PRIVATE)
                .getString(filter, ALL);
    }

}
