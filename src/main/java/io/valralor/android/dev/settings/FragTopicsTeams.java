/*
 * Shows a settings list of push-notification switches: a master switch, a live-updates switch, a
 * label row, then one checkbox per topic. onViewCreated sets up the list and creates a
 * SelectedPushTeamsRepository. That repository's onTopicsLoaded callback hands the loaded topics
 * to showTopics, which swaps in a fresh adapter from createAdapter. Each switch change writes its
 * state through the repository or shared preferences and then calls notifyDataSetChanged, so every
 * row is rebound from that state. Subclasses change the layout, the repository and the adapter by
 * overriding the protected factory methods.
 */
package io.valralor.android.dev.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.intellex.pcpress.R;

import io.valralor.android.dev.models.notificationCategories.EntityNotificationCategory;
import io.valralor.android.dev.push.CustomPush.SelectedPushTeamsRepository;
import io.valralor.android.dev.push.FcmTopicSubscriber;

import java.util.ArrayList;

public class FragTopicsTeams extends Fragment {

    private RecyclerView listView;
    /**
     * Package-visible so the adapters, including a subclass's, can subscribe and unsubscribe
     * topics; it stays null until onViewCreated runs.
     */
    SelectedPushTeamsRepository repository;

    public FragTopicsTeams() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_teams, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listView = view.findViewById(R.id.list);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Created only after listView is ready, because its onTopicsLoaded callback leads to
        // showTopics, which sets the adapter on listView.
        repository = createSelectedPushTeamsRepository();
    }

    /**
     * Overridable factory; the default repository forwards loaded topics to showTopics.
     */
    protected SelectedPushTeamsRepository createSelectedPushTeamsRepository() {
        return new SelectedPushTeamsRepository(getActivity()) {
            @Override
            protected void onTopicsLoaded(ArrayList<EntityNotificationCategory> appTopics) {
                FragTopicsTeams.this.showTopics(appTopics);
            }
        };
    }

    /**
     * Hides the progress bar and replaces the adapter, so each load rebuilds every row; topics that
     * arrive after the view is gone are dropped.
     */
    void showTopics(ArrayList<EntityNotificationCategory> appTeams) {
        if (getView() == null)
            return;
        getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
        listView.setAdapter(createAdapter(appTeams));
    }

    protected RecyclerView.Adapter createAdapter(final ArrayList<EntityNotificationCategory> topics) {
        // Positions 0-2 are fixed rows (all, live, label); topics follow after them
        return new RecyclerView.Adapter() {

            private static final int ALL = 0;
            private static final int LIVE = 1;
            private static final int LABEL = 2;

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

                // The view type is itself a layout resource id (see getItemViewType), so it can be
                // inflated directly.
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(i, viewGroup, false);


                return new TeamsViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {


                // The label row has no checkbox and nothing to bind.
                if (pos == LABEL)
                    return;


                final CheckBox item = (CheckBox) holder.itemView;
                final TeamsViewHolder teamsHolder = (TeamsViewHolder) holder;
                // The listener is removed first, so that setChecked below on a recycled row does
                // not fire the listener left over from the row's previous position.
                item.setOnCheckedChangeListener(null);
                // Clears the left drawable, which may hold a topic image from an earlier bind, and
                // keeps the right one (index 2 of left, top, right, bottom), so the fixed rows
                // show no image.
                item.setCompoundDrawablesWithIntrinsicBounds(null, null, item.getCompoundDrawables()[2], null);
                // The image still loading for the row's earlier topic is cancelled, so it can't land
                // on this one.
                if (getActivity() != null)
                    Glide.with(getActivity()).clear(teamsHolder.imageTarget);

                if (pos == ALL) {
                    item.setText(R.string.settings_push_notifications);
                    item.setChecked(FragSettings.isCustomNotificationsSelected(getContext()));

                    item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {


                            // Stores the master switch under pref_notification_topics, then
                            // subscribes or unsubscribes both the news topic and every selected
                            // topic to match.
                            PreferenceManager.getDefaultSharedPreferences(getContext())
                                    .edit().putBoolean(getString(R.string.pref_notification_topics), b)
                                    .apply();

                            if (b) {
                                FcmTopicSubscriber.subscribeToNews();
                                repository.subscribeAllSelectedTopics();
                            } else {
                                FcmTopicSubscriber.unsubscribeFromNews();
                                repository.unsubscribeAllSelectedTopics();
                            }
                            // Rebinds all rows so each checkbox reflects the new state.
                            notifyDataSetChanged();

                        }
                    });
                    return;
                }
                if (pos == LIVE) {
                    item.setText(R.string.notifications_live);
                    item.setChecked(FragSettings.isLiveNotificationsSelected(getContext()));

                    item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                            // Saves the live state first, then subscribes or unsubscribes the
                            // selected live topics to match.
                            FragSettings.writeLiveNotificationState(getContext(), b);
                            if (b) {

                                repository.subscribeAllSelectedLiveTopics();

                            } else {

                                repository.unsubscribeAllSelectedLiveTopics();
                            }
                            notifyDataSetChanged();
                        }
                    });
                    return;
                }


                // Maps the list position to a topic index past the three fixed rows: for example,
                // position 5 reads topics.get(2).
                final EntityNotificationCategory topic = topics.get(getRealPosition(pos));
                item.setText(topic.getName());
                item.setChecked(topic.isEnabled());

                // getDimension returns pixels as a float and the cast truncates, so 48.7 becomes
                // 48; the image is then scaled to that square.
                int dimen = (int) getResources().getDimension(R.dimen.teams_image_dimen);

                if (getActivity() != null) {

                    // The target is kept on the holder so that the next bind of this row can
                    // cancel it.
                    teamsHolder.imageTarget = Glide.with(getActivity())
                            .load(topic.image)
                            .override(dimen, dimen)
                            .into(new CustomTarget<Drawable>() {
                                @Override
                                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                    // Puts the topic image on the left and keeps the existing
                                    // right drawable.
                                    item.setCompoundDrawablesWithIntrinsicBounds(resource, null, item.getCompoundDrawables()[2], null);
                                }

                                // Nothing is removed here; the next bind clears the left drawable
                                // itself.
                                @Override
                                public void onLoadCleared(Drawable placeholder) {

                                }

                            });


                }

                item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        // The new state comes from the topic's own flag, not from the checkbox
                        // value b: an enabled topic is unsubscribed and any other topic is
                        // subscribed. notifyDataSetChanged then redraws the row from that flag.
                        if (topic.isEnabled()) {
                            repository.unsubscribe(topic);
                        } else {
                            repository.subscribe(topic);
                        }

                        notifyDataSetChanged();
                    }
                });


            }

            @Override
            public int getItemCount() {
                // Three fixed rows come before the topics, so an empty topic list still shows the
                // master switch, the live switch and the label.
                return topics.size() + 3;
            }

            private int getRealPosition(int pos) {
                return pos - 3;
            }

            @Override
            public int getItemViewType(int position) {

                // Returns a layout id as the view type, which onCreateViewHolder inflates; only
                // position 2 uses the label layout.
                if (position == LABEL)
                    return R.layout.fragment_settings_teams_label;

                return R.layout.fragment_settings_teams_item;
            }
        };
    }

    /**
     * Holds the row's pending image load so that a rebind can cancel it.
     */
    private class TeamsViewHolder extends RecyclerView.ViewHolder {
        private CustomTarget<Drawable> imageTarget;

        private TeamsViewHolder(View itemView) {
            super(itemView);

        }
    }
}
