/*
 * Variant of the topic settings screen that lists only topics, with no master, live or label rows,
 * and uses its own layout. newInstance stores a string under the title argument, and onViewCreated
 * shows it in a header when it is present. The class reuses the parent's list setup and its
 * showTopics path, replacing only the layout, the repository factory and the adapter. Clicking a
 * row toggles that topic through the inherited repository.
 */
package io.valralor.android.dev.settings;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.intellex.pcpress.R;

import io.valralor.android.dev.models.notificationCategories.EntityNotificationCategory;
import io.valralor.android.dev.push.CustomPush.HolderNotificationCategoryWithImage;
import io.valralor.android.dev.push.CustomPush.SelectedPushTeamsRepository;

import java.util.ArrayList;

public class FragTopicsTeamsCustom extends FragTopicsTeams{


    private static final String ARG_TITLE = "title";

    /**
     * The value passed as categoryId is shown as the screen's header text.
     */
    public static FragTopicsTeamsCustom newInstance(String categoryId) {
        FragTopicsTeamsCustom fragment = new FragTopicsTeamsCustom();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, categoryId);


        fragment.setArguments(args);

        return fragment;
    }

    public FragTopicsTeamsCustom() {
    }

    @Override
    protected SelectedPushTeamsRepository createSelectedPushTeamsRepository() {
        return new SelectedPushTeamsRepository(getActivity()) {
            @Override
            protected void onTopicsLoaded(ArrayList<EntityNotificationCategory> appTopics) {
                showTopics(appTopics);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This layout must also contain list and progress_bar, because the parent's onViewCreated
        // and showTopics look them up.
        return inflater.inflate(R.layout.fragment_settings_teams_custom, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without the argument, the header keeps the visibility set in the layout.
        if(getArguments() != null && getArguments().containsKey(ARG_TITLE)){
            TextView tv = view.findViewById(R.id.txt_categories_title);
            tv.setText(getArguments().getString(ARG_TITLE));
            tv.setVisibility(View.VISIBLE);
        }

        RecyclerView rv = view.findViewById(R.id.list);


        final int padding = getResources().getDimensionPixelOffset(R.dimen.listDivider);

        // Adds a gap above every row except the first, so spacing appears only between rows; for
        // example, rows 0, 1 and 2 get top offsets of 0, padding and padding.
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);

                int position = parent.getChildAdapterPosition(view);

                if(position == 0)
                    outRect.top = 0;
                else
                    outRect.top = padding;
            }
        });
    }

    @Override
    protected RecyclerView.Adapter createAdapter(ArrayList<EntityNotificationCategory> appTopics) {
        return new RecyclerView.Adapter<HolderNotificationCategoryWithImage>() {

            @Override
            public HolderNotificationCategoryWithImage onCreateViewHolder(ViewGroup viewGroup, int i) {
                return new HolderNotificationCategoryWithImage(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_category_item, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(HolderNotificationCategoryWithImage holderNotificationCategoryWithImage, final int i) {

                // Positions map straight to topics, since this adapter has no fixed rows.
                final EntityNotificationCategory topic = appTopics.get(i);
                holderNotificationCategoryWithImage.setItem(getContext(), topic.name, topic.image, topic.isEnabled());

                holderNotificationCategoryWithImage.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // As in the parent's rows, the toggle follows the topic's current flag
                        // rather than a view state; notifyDataSetChanged then redraws every row
                        // from it.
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

                return appTopics.size();
            }
        };
    }
}
