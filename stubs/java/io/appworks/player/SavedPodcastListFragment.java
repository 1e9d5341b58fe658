// Plain stand-in for the player module's list screen, a separate module that this program loads
// by class name (HomeActivity, menu item "podcasts"): shows its name as text.
package io.appworks.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SavedPodcastListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setText("Saved podcasts");
        return text;
    }
}
