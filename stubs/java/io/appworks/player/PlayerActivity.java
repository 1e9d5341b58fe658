// Plain stand-in for the player module's player screen, a separate module that this program
// loads by class name (JSInterfaceBase.openPlayer): shows what it was given as text.
package io.appworks.player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.appworks.player.model.Podcast;

public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        Podcast podcast = (Podcast) getIntent().getSerializableExtra("BUNDLE_PODCAST");
        text.setText(podcast == null ? "No podcast"
                : podcast.title + "\n" + podcast.fileUrl + "\n" + getIntent().getStringExtra("base"));
        setContentView(text);
    }
}
