package io.valralor.android.dev.push.CustomPush;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import io.valralor.android.R;

/**
 * A row of layout notification_category_item: the category's image and name and whether it is
 * chosen. The row itself takes the clicks.
 */
public class HolderNotificationCategoryWithImage extends RecyclerView.ViewHolder {

    private final TextView name;
    private final ImageView image;
    private final CheckBox checkbox;

    public HolderNotificationCategoryWithImage(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.notification_category_name);
        image = itemView.findViewById(R.id.notification_category_image);
        checkbox = itemView.findViewById(R.id.checkbox);
        // The checkbox only shows the state; a tap on it goes to the row's listener.
        checkbox.setClickable(false);
    }

    public void setItem(Context context, String name, String image, boolean enabled) {
        this.name.setText(name);
        Glide.with(context).load(image).into(this.image);
        checkbox.setChecked(enabled);
    }
}
