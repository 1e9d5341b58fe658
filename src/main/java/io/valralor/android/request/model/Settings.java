package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import io.valralor.android.App;
import io.valralor.android.R;
import io.valralor.android.utils.LanguageManager;

/**
 * The app's settings from the CMS: its languages with their menus, and the options.
 */
public class Settings {
    public Language[] languages;
    public Options options;
    @SerializedName("webview_css")
    public String webViewCss;
    private String temperature;
    private String weather;

    public String getTemperature() {
        return temperature;
    }

    /**
     * URL of the weather icon.
     */
    public String getWeather() {
        return weather;
    }

    /**
     * The language whose code LanguageManager stored, or null when none is stored or none matches.
     */
    public Language getSelectedLanguage() {
        String code = LanguageManager.getInstance(App.INSTANCE).getLanguage();
        if (code != null && languages != null) {
            for (Language language : languages) {
                if (language.isCode(code)) {
                    return language;
                }
            }
        }
        return null;
    }

    public CharSequence[] getLanguageList() {
        CharSequence[] names = new CharSequence[languages.length];
        for (int i = 0; i < languages.length; i++) {
            names[i] = languages[i].name;
        }
        return names;
    }

    /**
     * Settings used when the CMS can't be reached: one language, the build's first, whose home
     * shows the start page of R.string.base_url.
     */
    public static Settings getOfflineModeSettings() {
        Settings settings = new Settings();
        settings.options = new Options();
        settings.options.multilanguage = false;
        settings.options.showSearchButton = false;
        settings.options.has_bottom = false;

        String title = App.INSTANCE.getString(R.string.app_name);
        Language language = new Language();
        language.name = title;
        language.code = App.INSTANCE.getString(R.string.language).split(",")[0];
        language.setDefault(true);
        language.topics = new Topic[0];
        language.leftMenus = new MenuItem[]{offlineMenuItem(MenuType.home, title, null)};
        language.topMenus = new MenuItem[]{offlineMenuItem(MenuType.url, title, App.INSTANCE.getString(R.string.base_url))};
        language.headerMenu = new MenuItem[0];
        settings.languages = new Language[]{language};
        return settings;
    }

    private static MenuItem offlineMenuItem(MenuType type, String title, String url) {
        MenuItem item = new MenuItem();
        item.id = 1;
        item.type = type;
        item.title = title;
        item.url = url;
        item.rightMenu = new MenuItem[0];
        return item;
    }
}
