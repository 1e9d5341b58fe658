/*
 * Base activity that applies the app locale, an optional action bar image and logo, and a
 * font-size choice kept in default SharedPreferences. The locale is applied in three places:
 * attachBaseContext wraps the base context through LanguageManager, and setLocale rewrites the
 * resource configuration before onCreate and again on each resume. Font size is stored by enum
 * name under FONT_SIZE and announced by posting the FONT_SIZE value on App.bus, so screens listen
 * for it rather than being called. setupLogo is protected for subclasses and needs a support
 * action bar in place; onLogoClick and onNavigationDrawerItemSelected can be overridden.
 */
package io.valralor.android.dev.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.intellex.pcpress.R;

import io.valralor.android.dev.ActMain;
import io.valralor.android.dev.App;
import io.valralor.android.dev.mySaved.FragAuthorizedMyIssues;
import io.valralor.android.dev.utils.FONT_SIZE;
import io.valralor.android.dev.utils.FirebaseAnalytics;

import java.lang.reflect.Field;
import java.util.Locale;

public class CustomActivity extends AppCompatActivity {

    private final static String TAG = "CustomActivity";
    private static final String PREFERENCES_KEY_FONT_SIZE = "FONT_SIZE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The locale is set before super.onCreate so that resources read during and after creation
        // already use it.
        setLocale();
        super.onCreate(savedInstanceState);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        actionBarSetBackground();

        // opened from a notification
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("sound")) {
            FirebaseAnalytics.logEvent(this, "notification_open");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied again on resume so a locale changed in App while this activity was paused takes
        // effect on return.
        setLocale();
    }

    private void actionBarSetBackground() {

        // if we don't want to set image background
        // end operation here
        if (!getResources().getBoolean(R.bool.actionbar_background_image)) {
            return;
        }

        // set background of action bar to header background drawable
        try {
            // Any failure here, such as a null support action bar, is caught and logged so
            // onCreate carries on.
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        }
        catch (Exception e) {
            Log.e(TAG, "can't set actionbar background");
        }

    }

    private void setLocale() {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // Replaces the locale on the shared resource configuration with one built from
        // App.getLocale(), e.g. a "de" code selects German resources.
        conf.locale = new Locale(App.getLocale());
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(conf, dm);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageManager.setLanguage(newBase, App.getLocale()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the font-size action is handled here; any other item falls through to the default
        // handling.
        if (item.getItemId() == R.id.action_font_size) {
            showFontSizeControls();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void showFontSizeControls() {
        // Pre-checks the stored size, and maps a chosen row index into getFontSizes, so
        // getFontSizesNames and getFontSizes must list sizes in the same order: row 0 picks
        // getFontSizes(...)[0].
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.font_size_title)
                .setSingleChoiceItems(FONT_SIZE.getFontSizesNames(getResources()),
                        FONT_SIZE.getIndex(getResources(), getSelectedFont()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setFont(FONT_SIZE.getFontSizes(getResources())[which]);
                            }
                        })
                .show();
    }

    public FONT_SIZE getSelectedFont() {
        // Falls back to NORMAL when nothing is stored; valueOf throws IllegalArgumentException if
        // the stored string is not a FONT_SIZE name.
        String font = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFERENCES_KEY_FONT_SIZE, FONT_SIZE.NORMAL.name());

        return FONT_SIZE.valueOf(font);
    }

    public void setFont(FONT_SIZE fontSize) {
        // apply writes to disk asynchronously, but the in-memory preferences already hold the new
        // value, so getSelectedFont called from a bus listener returns it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREFERENCES_KEY_FONT_SIZE, fontSize.name()).apply();
        App.bus.post(fontSize);
    }

    protected void setupLogo(){

        // Does nothing unless R.bool.header_logo is set; R.bool.header_logo_center then picks a
        // centred custom-view logo or the standard action bar icon.
        if(getResources().getBoolean(R.bool.header_logo)) {
            ActionBar actionBar = getSupportActionBar();
            if(getResources().getBoolean(R.bool.header_logo_center)){
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.actionbar_center_logo);
                findViewById(R.id.img_logo).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onLogoClick();
                    }
                });
            }
            else{
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setIcon(R.drawable.ic_logo);
                // make the toolbar logo clickable through its private logo view
                View parent = getWindow().getDecorView().findViewById(R.id.action_bar);
                if (parent instanceof Toolbar) {
                    try {
                        // Read by reflection under the name mLogoView. If the field is missing the
                        // exception is printed, and if the view is null no listener is attached;
                        // either way the logo stays unclickable.
                        Field logoView = parent.getClass().getDeclaredField("mLogoView");
                        logoView.setAccessible(true);
                        final ImageView imgView = (ImageView) logoView.get(parent);
                        if (imgView != null){
                            imgView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onLogoClick();
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        }
    }

    protected void onLogoClick() {
        // In ActMain the logo does nothing; elsewhere it starts ActMain in a new task, clearing
        // the existing back stack.
        if (!(this instanceof ActMain)){
            startActivity(new Intent(this, ActMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    protected void onNavigationDrawerItemSelected(int id) {
        // Only id 22 is handled here; any other id does nothing unless a subclass overrides this.
        if (id == 22) {
            ActForFragment.start(this, FragAuthorizedMyIssues.class);
        }
    }
}
