package io.valralor.android.controllers;

import io.valralor.android.dev.settings.FragSettings;

/**
 * The settings screen of the drawer: language and push notifications.
 */
public class SettingsFragment extends FragSettings {

    public SettingsFragment() {
    }
}
