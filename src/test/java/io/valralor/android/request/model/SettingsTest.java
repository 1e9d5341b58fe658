/*
 * Checks Settings.getSelectedLanguage against a two-entry language list. With no language chosen
 * it returns null, choosing "sr" selects the entry coded "me", and an unknown code such as "de"
 * returns null again.
 */
package io.valralor.android.request.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.valralor.android.App;
import io.valralor.android.utils.LanguageManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds a Language with only its code set, which is all the selection reads here.
     */
    private static Language language(String code) {
        Language language = new Language();
        language.code = code;
        return language;
    }

    @Test
    public void storedLanguageSelectsItsLanguage() {
        Settings settings = new Settings();
        settings.languages = new Language[]{language("en"), language("me")};
        assertNull(settings.getSelectedLanguage());

        // The language is chosen through LanguageManager rather than on Settings, so the lookup
        // reads the stored choice each call.
        LanguageManager.getInstance(App.INSTANCE).selectLanguage("sr");
        assertEquals("me", settings.getSelectedLanguage().code);

        LanguageManager.getInstance(App.INSTANCE).selectLanguage("de");
        assertNull(settings.getSelectedLanguage());
    }
}
