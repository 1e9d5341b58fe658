/*
 * Builds the app's settings screen, which holds a language picker and the push notification
 * controls. onCreateView binds the views, shows or hides panels from boolean resources and wires
 * the clicks. The three buttons and the push checkbox all lead into setNotificationState, which
 * writes two preference flags, redraws the UI from those flags and then registers or unregisters
 * with Fcm and the topic repositories. drawCurrentNotificationState maps the stored flags back to
 * one of four states, and it must detach the checkbox listeners while it sets them, or the redraw
 * would trigger another state change. Topic checkboxes are built recursively when the topics
 * repository reports its topics, and an all-topics checkbox is kept in step with them.
 */
package io.valralor.android.dev.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.intellex.pcpress.R;

import io.valralor.android.App;
import io.valralor.android.dev.models.notificationCategories.EntityNotificationCategory;
import io.valralor.android.dev.models.notificationCategories.EntityNotificationTopic;
import io.valralor.android.dev.push.CustomPush.SelectedPushTeamsRepository;
import io.valralor.android.dev.push.CustomPush.SelectedPushTopicsRepository;
import io.valralor.android.dev.push.Fcm;
import io.valralor.android.dev.push.FcmTopicSubscriber;

import java.util.ArrayList;

/**
 *
 * Fragment für die "Einstellungen" der App. Beinhaltet derzeit nur
 * die Auswahl der Sprache und der Push-Notifications.
 *
 */
public class FragSettings extends Fragment {

    private static final String TAG = "FragSettings";
    /**
     * Whether push is active. onResume seeds it from the Fcm status and setNotificationState and
     * the redraw update it. getCurrentNotificationState checks it first, so false means state 4
     * before any stored flag is read.
     */
    private boolean pushNotificationEnabled;

    /**
     * Bound only when push_notifications_topics_enabled is true; otherwise these views and the
     * topics repository stay null.
     */
    private ViewGroup settingsTopicNotificationsHolder, settingsTopicNotificationsPanel;
    private CheckBox settingsPushAllTopics;

    private CheckBox cbPushNotifications, cbPushLive;
    private TextView textPushLiveDescription;

    /**
     * The all, custom and none buttons select states 1, 2 and 4. State 3 has no button, so in that
     * state none of the three is highlighted.
     */
    public AppCompatButton buttonAllNotifications;

    public AppCompatButton buttonCustomNotifications;

    public AppCompatButton buttonNoNotifications;

    /**
     * Host activity, set in onAttach and cleared in onDetach; it is null while the fragment is
     * detached.
     */
    private OnFragmentInteractionListener mListener;

    private Fcm fcm;

    /**
     * Used here only to subscribe and unsubscribe team and live topics; its load callback below
     * does nothing.
     */
    private SelectedPushTeamsRepository selectedPushTeamsRepository;
    private SelectedPushTopicsRepository selectedPushTopicsRepository;
    private SharedPreferences sharedPreferences;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public FragSettings() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container.
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // A RecyclerView root skips all of the binding below, so every view field and fcm stay
        // null in that case.
        if (v instanceof RecyclerView) {
            return v;
        }

        initLanguages(v);

        // Same default preferences file as the static helpers below, so keys written there are
        // read here.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        selectedPushTeamsRepository = new SelectedPushTeamsRepository(getActivity()){
            @Override
            protected void onTopicsLoaded(ArrayList<EntityNotificationCategory> topics) {

            }
        };

        cbPushNotifications = v.findViewById(R.id.settingsPushNotifications);
        if (getResources().getBoolean(R.bool.ewb_settings_topic_fix)) {
            // the push checkbox is hidden when the topic fix is active
            cbPushNotifications.setVisibility(View.GONE);
        }

        cbPushLive = v.findViewById(R.id.settingsLiveNotifications);
        textPushLiveDescription = v.findViewById(R.id.settingsLiveNotificationsDescription);

        this.buttonAllNotifications = v.findViewById(R.id.settingsPushNotificationsAll);
        this.buttonAllNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNotificationState(1);
            }
        });
        this.buttonCustomNotifications = v.findViewById(R.id.settingsPushNotificationsCustom);
        this.buttonCustomNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNotificationState(2);
            }
        });
        this.buttonNoNotifications = v.findViewById(R.id.settingsPushNotificationsNone);
        this.buttonNoNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNotificationState(4);
            }
        });

        // fcm is created here because onResume reads its status, and onResume always runs after
        // onCreateView.
        fcm = new Fcm(getActivity());

        // Attached once here; every redraw removes them and puts them back around its setChecked
        // calls.
        this.setPushNotificationCheckboxClickListener();
        this.setLiveNotificationCheckboxClickListener();

        // With breaking news enabled, the single checkbox is hidden and the button panel stays.
        // Without it, the button panel is hidden and the checkbox is the only control. This hides
        // the checkbox independently of the topic fix above.
        if(getResources().getBoolean(R.bool.push_notifications_breaking_enabled)) {
            cbPushNotifications.setVisibility(View.GONE);
        }
        else {
            v.findViewById(R.id.settingsPushNotificationsAdvancedPanel).setVisibility(View.GONE);
        }

        // The custom button is only ever made visible here; if the flag is false it keeps whatever
        // visibility the layout gives it.
        if(getResources().getBoolean(R.bool.push_notifications_custom_enabled)){
            buttonCustomNotifications.setVisibility(View.VISIBLE);
        }

        if(getResources().getBoolean(R.bool.push_notifications_topics_enabled)) {
            settingsTopicNotificationsPanel = v.findViewById(R.id.settingsTopicNotificationsPanel);
            settingsTopicNotificationsHolder = v.findViewById(R.id.settingsTopicNotificationsHolder);
            settingsPushAllTopics = v.findViewById(R.id.settingsPushAllTopics);
            // Each load rebuilds the whole topic tree. The panel and the all-topics checkbox are
            // shown only when the repository reports a valid topic.
            selectedPushTopicsRepository = new SelectedPushTopicsRepository(getActivity()){
                @Override
                public void onTopicsLoaded(ArrayList<EntityNotificationTopic> topics) {
                    showTopicItems(topics);
                    settingsTopicNotificationsPanel.setVisibility(selectedPushTopicsRepository.hasValidTopic() ? View.VISIBLE : View.GONE);
                    settingsPushAllTopics.setVisibility(!selectedPushTopicsRepository.hasValidTopic() ? View.GONE : View.VISIBLE);
                }

            };
        }

        return v;
    }

    /**
     * Clears the holder first so a repeated load does not append duplicates, then syncs the
     * all-topics checkbox with the new selection.
     */
    private void showTopicItems(ArrayList<EntityNotificationTopic> topics) {
        settingsTopicNotificationsHolder.removeAllViews();
        showAllTopics(topics, settingsTopicNotificationsHolder);
        checkIfAllSelected();
    }

    /**
     * Adds one item per topic into subtopicsView and recurses into each topic's subTopics, so
     * nesting in the data becomes nesting of subtopics_holder views. A topic skipped for an empty
     * id drops all of its subtopics with it.
     */
    private void showAllTopics(ArrayList<EntityNotificationTopic> topics, final ViewGroup subtopicsView) {
        for (final EntityNotificationTopic topic : topics) {
            if (TextUtils.isEmpty(topic.getTopic())) {
                // topics without a topic id are not shown
                continue;
            }

            // Given a root, inflate attaches the item and returns the root, so the new item has to
            // be fetched as the root's last child.
            getLayoutInflater().inflate(R.layout.notification_topic_item, subtopicsView);

            final ViewGroup notificationTopicItem = (ViewGroup) subtopicsView.getChildAt(subtopicsView.getChildCount() - 1);
            final CheckBox checkbox = notificationTopicItem.findViewById(R.id.checkbox);
            checkbox.setText(topic.getName());
            // The initial state is set before the listener is attached, so building the list
            // subscribes nothing.
            checkbox.setChecked(topic.isEnabled());

            final ViewGroup subtopics = notificationTopicItem.findViewById(R.id.subtopics_holder);

            // Checking a topic subscribes it and then checks each direct subtopic. The subtopic
            // listeners stay attached, so they subscribe too and cascade further down. For
            // example, a parent with two unchecked children yields three subscribe calls and three
            // checkIfAllSelected calls. A child already in the target state fires nothing, because
            // setChecked only notifies on a change.
            final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        selectedPushTopicsRepository.subscribe(topic);
                    }
                    else {
                        selectedPushTopicsRepository.unsubscribe(topic);
                    }

                    for(int a = 0; a < subtopics.getChildCount(); a++) {
                        View child = subtopics.getChildAt(a);
                        CheckBox checkbox = child.findViewById(R.id.checkbox);
                        checkbox.setChecked(isChecked);
                    }

                    checkIfAllSelected();
                }
            };
            checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
            // The tag keeps this listener so refreshAll can detach it and then restore the same
            // one.
            checkbox.setTag(onCheckedChangeListener);

            final ImageView toggle = notificationTopicItem.findViewById(R.id.btn_toggle);
            // INVISIBLE rather than GONE keeps the arrow's space in the layout for topics without
            // subtopics.
            toggle.setVisibility(topic.subTopics.isEmpty() ? View.INVISIBLE : View.VISIBLE);

            // Subtopics start expanded whenever a topic has any.
            subtopics.setVisibility(topic.subTopics.isEmpty() ? View.GONE : View.VISIBLE);

            // Decides from the holder's current visibility whether to collapse or expand, and
            // swaps the arrow image to match.
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (subtopics.getVisibility() == View.VISIBLE) {
                        subtopics.setVisibility(View.GONE);
                        toggle.setImageResource(R.drawable.ic_arrow_drop_down_24dp);
                    } else {
                        subtopics.setVisibility(View.VISIBLE);
                        toggle.setImageResource(R.drawable.ic_arrow_drop_up_24dp);
                    }
                }
            });

            if (!topic.subTopics.isEmpty()) {
                showAllTopics(topic.subTopics, subtopics);
            }
        }
    }

    /**
     * Updates the all-topics checkbox silently. If its listener stayed attached, setChecked would
     * subscribe or unsubscribe every topic whenever a single item changed. The listener is an
     * instance field set at construction, so it already exists here.
     */
    private void checkIfAllSelected() {
        settingsPushAllTopics.setOnCheckedChangeListener(null);
        settingsPushAllTopics.setChecked(selectedPushTopicsRepository.areAllTopicsSelected());
        settingsPushAllTopics.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    /**
     * Handles the all-topics checkbox: the repository changes every subscription in one call, and
     * the item checkboxes are then only redrawn.
     */
    final CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                selectedPushTopicsRepository.subscribeToAllTopics();
            } else {
                selectedPushTopicsRepository.unsubscribeFromAllTopics();
            }
            refreshAll(isChecked, settingsTopicNotificationsHolder);
        }

        // Walks the item tree depth first and sets each checkbox with its listener detached, so
        // the per-topic listeners do not repeat the subscriptions; the listener is then taken back
        // from the tag. Each child must be a topic item with a checkbox and a subtopics_holder, as
        // built by showAllTopics.
        private void refreshAll(boolean isChecked, ViewGroup subtopics) {
            for (int a = 0; a < subtopics.getChildCount(); a++) {
                View child = subtopics.getChildAt(a);
                CheckBox checkbox = child.findViewById(R.id.checkbox);
                checkbox.setOnCheckedChangeListener(null);
                checkbox.setChecked(isChecked);
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (CompoundButton.OnCheckedChangeListener) checkbox.getTag();
                checkbox.setOnCheckedChangeListener(onCheckedChangeListener);

                ViewGroup subtopicsViewGroup = child.findViewById(R.id.subtopics_holder);
                refreshAll(isChecked, subtopicsViewGroup);
            }
        }
    };

    /**
     * Used by the redraw so that setting the checkbox does not start another state change.
     */
    private void removePushNotificationCheckboxClickListener(){
        cbPushNotifications.setOnCheckedChangeListener(null);
    }

    private void setPushNotificationCheckboxClickListener(){
        // Checked means all news (state 1) and unchecked means nothing (state 4). When the button
        // panel is hidden, this is the only control.
        cbPushNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    setNotificationState(1);
                }
                else {
                    setNotificationState(4);
                }
            }
        });
    }

    private void removeLiveNotificationCheckboxClickListener(){
        cbPushLive.setOnCheckedChangeListener(null);
    }

    private void setLiveNotificationCheckboxClickListener(){
        // Stores the choice first, then either subscribes the live topics of the selected teams or
        // drops all live topics.
        cbPushLive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    writeLiveNotificationState(getContext(), true);
                    selectedPushTeamsRepository.subscribeAllSelectedLiveTopics();
                }
                else {
                    writeLiveNotificationState(getContext(), false);
                    selectedPushTeamsRepository.unsubscribeAllLiveTopics();
                }
            }
        });
    }

    /**
     * apply writes to disk in the background; reads in this process see the new value at once.
     */
    public static void writeLiveNotificationState(Context context, boolean liveNotifications){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.pref_live_notification), liveNotifications);
        editor.apply();
    }

    public static boolean isLiveNotificationsSelected(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so live notifications count as selected until something is stored.
        // State 4 stores false, so after push is turned back on the live checkbox stays off until
        // the user checks it.
        return prefs.getBoolean(context.getString(R.string.pref_live_notification), true);
    }

    /**
     * returns the stored custom topics preference, true if nothing is stored
     */
    public static boolean isCustomNotificationsSelected(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(context.getString(R.string.pref_notification_topics), true);
    }

    /**
     * reads on which state the push settings are:
     * 1 all news, 2 custom topics, 3 push without custom topics, 4 nothing
     */
    private int getCurrentNotificationState() {
        // News defaults to false and custom topics to true, so with push enabled and nothing
        // stored the result is state 2.
        boolean isNewsChked = sharedPreferences.getBoolean(getString(R.string.pref_news_notification), false);
        boolean customNotificationsSelected = isCustomNotificationsSelected(getContext());
        int state;
        // The push status decides first: with push off the state is 4, whatever flags are stored.
        if (!pushNotificationEnabled) {
            state = 4;
        } else if (customNotificationsSelected) {
            if (isNewsChked) {
                state = 1;
            } else {
                state = 2;
            }
        } else {
            state = 3;
        }
        Log.e(TAG, "get notification state: " + state + " | push: " + pushNotificationEnabled + " | news: " + isNewsChked + " | customTopics: " + customNotificationsSelected );
        return state;
    }

    /**
     * Sets the notification state, redraws the current state and triggers
     * subscription to the respective channels
     */
    private void setNotificationState(int state) {
        Log.e(TAG, "------------------------");
        Log.e(TAG, "set state: " + state );
        // Stored flags per state: 1 writes news true and topics true; 2 writes news false and
        // topics true; 3 writes both false with push on; any other value writes both false with
        // push off. These match the branches of getCurrentNotificationState, so the redraw reads
        // back the same state.
        if (state == 1) {
            fcm.register();
            writeNotificationState(true, true, true);
            this.pushNotificationEnabled = true;
        } else if (state == 2) {
            fcm.register();
            writeNotificationState(false, true, true);
            this.pushNotificationEnabled = true;
        } else if (state == 3) {
            fcm.register();
            writeNotificationState(false, true, false);
            this.pushNotificationEnabled = true;
        } else {
            fcm.unregister();
            writeNotificationState(false, false, false);
            this.pushNotificationEnabled = false;
            // Turning push off also clears the live preference.
            writeLiveNotificationState(getContext(), false);
        }
        // The redraw reads the flags and pushNotificationEnabled just written, so it shows the
        // chosen state.
        drawCurrentNotificationState();
        subscribeToNotifications(state);
    }

    /**
     * States 2 and 3 subscribe identically; they differ only in the stored topics flag. Any value
     * other than 1 to 3 takes the unsubscribe path, which also leaves breaking news, a
     * subscription states 1 to 3 never touch.
     */
    private void subscribeToNotifications(int state) {
        if (state == 1) {
            fcm.register();
            FcmTopicSubscriber.subscribeToNews();
            selectedPushTeamsRepository.subscribeAllSelectedTopics();
        } else if (state == 2) {
            fcm.register();
            FcmTopicSubscriber.unsubscribeFromNews();
            selectedPushTeamsRepository.subscribeAllSelectedTopics();
        } else if (state == 3) {
            fcm.register();
            FcmTopicSubscriber.unsubscribeFromNews();
            selectedPushTeamsRepository.subscribeAllSelectedTopics();
        } else {
            fcm.unregister();
            FcmTopicSubscriber.unsubscribeFromNews();
            FcmTopicSubscriber.unsubscribeFromBreakingNews();
            selectedPushTeamsRepository.unsubscribeAllSelectedTopics();
        }
    }

    /**
     * commit writes synchronously and returns only after the values are stored.
     */
    private void writeNotificationState(boolean all, boolean breaking, boolean topics) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(getString(R.string.pref_news_notification), all);
        editor.putBoolean(getString(R.string.pref_notification_topics), topics);
        editor.commit();
    }

    /**
     * reflects the choice from the switch by
     * showing additional settings or hide them
     *
     * checks current state and applies the UI accordingly
     */
    private void drawCurrentNotificationState() {
        // Covers the case where view binding was skipped and the checkbox was never found.
        if(cbPushNotifications == null) {
            return;
        }
        int state = getCurrentNotificationState();

        // Both listeners are detached while the checkboxes are set. Otherwise setChecked on the
        // push checkbox would call setNotificationState, which redraws again, and setChecked on
        // the live checkbox would rewrite its preference and change the live subscriptions.
        removePushNotificationCheckboxClickListener();
        removeLiveNotificationCheckboxClickListener();

        if (state == 1) {
            setButtonStyle(buttonAllNotifications, true);
            setButtonStyle(buttonCustomNotifications, false);
            setButtonStyle(buttonNoNotifications, false);

            cbPushNotifications.setChecked(true);
            showLiveNotifications();
            this.pushNotificationEnabled = true;
        } else if (state == 2) {
            setButtonStyle(buttonAllNotifications, false);
            setButtonStyle(buttonCustomNotifications, true);
            setButtonStyle(buttonNoNotifications, false);

            cbPushNotifications.setChecked(true);
            showLiveNotifications();
            this.pushNotificationEnabled = true;
        } else if (state == 3) {
            // State 3 highlights no button but still counts as push on.
            setButtonStyle(buttonAllNotifications, false);
            setButtonStyle(buttonCustomNotifications, false);
            setButtonStyle(buttonNoNotifications, false);

            cbPushNotifications.setChecked(true);
            showLiveNotifications();
            this.pushNotificationEnabled = true;
        } else {
            setButtonStyle(buttonAllNotifications, false);
            setButtonStyle(buttonCustomNotifications, false);
            setButtonStyle(buttonNoNotifications, true);

            cbPushNotifications.setChecked(false);
            hideLiveNotifications();
            this.pushNotificationEnabled = false;
        }

        // The live checkbox shows the stored preference in every state, even while it is hidden.
        cbPushLive.setChecked(isLiveNotificationsSelected(getContext()));

        setPushNotificationCheckboxClickListener();
        setLiveNotificationCheckboxClickListener();
    }

    private void showLiveNotifications(){
        // Live options appear only when the resource flag allows them, while hiding them is
        // unconditional.
        if(getResources().getBoolean(R.bool.push_notifications_custom_live_enabled)){
            cbPushLive.setVisibility(View.VISIBLE);
            textPushLiveDescription.setVisibility(View.VISIBLE);
        }
    }

    private void hideLiveNotifications(){
        cbPushLive.setVisibility(View.GONE);
        textPushLiveDescription.setVisibility(View.GONE);
    }

    /**
     * Restyles a button as selected or not, using a tint from the active or normal colour list and
     * a check or empty icon on the right. The left drawable (index 0 of the compound drawables) is
     * kept, while top and bottom are cleared.
     */
    private void setButtonStyle(AppCompatButton button, boolean active){
        final Drawable initialDrawableLeft = button.getCompoundDrawables()[0];
        Drawable useDrawableRight;

        if (active) {
            ViewCompat.setBackgroundTintList(button,
                    ContextCompat.getColorStateList(getActivity(), R.color.settingsButtonActive));

            useDrawableRight = AppCompatResources.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_check_color_24dp);
        } else {
            ViewCompat.setBackgroundTintList(button,
                    ContextCompat.getColorStateList(getActivity(), R.color.settingsButton));

            useDrawableRight = AppCompatResources.getDrawable(getActivity().getApplicationContext(), R.drawable.ic_empty_24dp);
        }
        button.setCompoundDrawablesWithIntrinsicBounds(initialDrawableLeft, null, useDrawableRight, null);
    }

    /**
     * Re-reads the Fcm status on every resume, so a change made outside this screen shows up; a
     * status of 1 or more counts as enabled.
     */
    @Override
    public void onResume() {
        super.onResume();

        // check if notifications are active
        this.pushNotificationEnabled = fcm.checkStatus() >= 1;

        // redraw push settings
        drawCurrentNotificationState();
    }

    /**
     * Builds the language choices from the comma separated language string resource.
     */
    @SuppressLint("NewApi")
    public void initLanguages(View v) {
        // Entries of the language resource are used as written, without trimming, and compared
        // exactly with App.getLocale(). For "de,en" two buttons are added, and the one equal to
        // the current locale starts checked. With a single entry the section keeps its layout
        // visibility.
        RadioGroup languages = v.findViewById(R.id.settingsLanguageChoices);
        String[] localeNames = getResources().getString(R.string.language).split(",");
        if (localeNames.length > 1) {
            v.findViewById(R.id.settingsLanguage).setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            final String locale = App.getLocale();

            for (final String localeName : localeNames) {
                RadioButton button = new RadioButton(getActivity());
                button.setText(App.getLocaleName(getContext(), localeName));
                button.setTextColor(getResources().getColor(R.color.settingsTextPrimary));
                // setButtonTintList needs API 21, hence the version check.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    button.setButtonTintList(ColorStateList.valueOf(getResources().getColor(R.color.settingsButtonTint)));
                }
                if (localeName.equals(locale)) {
                    // toggle on a new, unchecked button checks it, marking the current language.
                    button.toggle();
                }
                button.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {
                        // Clicking the language that is already active still restarts the app.
                        setLocale(localeName);
                    }
                });
                languages.addView(button, params);
            }
        }
    }

    /**
     * Sets the active language and restarts the app.
     *
     * @param locale the locale to use
     */
    public void setLocale(String locale) {

        // The locale is stored before the restart is scheduled.
        App.setLocale(locale);

        // new Handler() binds to the calling thread's looper, here the main thread of the click,
        // so the restart runs 100 ms later, after the click handling has returned. getActivity()
        // is read only when the restart runs, so the fragment must still be attached then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((App)getActivity().getApplication()).restartApp();
            }
        }, 100);
    }

    /**
     * Forwards to the host only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onSettingsInteraction(uri);
        }
    }

    /**
     * Fails at attach time with a clearer message when the host activity does not implement the
     * listener.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the uri passed to onButtonPressed.
         */
        void onSettingsInteraction(Uri uri);
    }
}
