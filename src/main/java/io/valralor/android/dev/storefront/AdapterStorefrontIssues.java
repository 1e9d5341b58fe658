/*
 * Adapter for storefront issues whose row design is chosen once, in the constructor, from the
 * storefront_item_style integer resource. getView inflates the layout for that style and caches
 * the style's views in a ViewHolder stored as the view's tag. It then fills the texts that style
 * shows and loads the cover and icon images with Glide. Because the style never changes for an
 * adapter, a recycled view always has the layout and holder fields that the current style expects.
 */
package io.valralor.android.dev.storefront;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.intellex.pcpress.R;

import io.valralor.android.dev.App;
import io.valralor.android.dev.models.strorefront.EntityStorefrontIssue;
import io.valralor.android.dev.utils.DateTimeFormatter;

import java.util.ArrayList;

class AdapterStorefrontIssues extends BaseAdapter {
    private static final String TAG = "AdapStorefrontIssues";
    private final ArrayList<EntityStorefrontIssue> issues;
    private final LayoutInflater layoutInflater;
    private final Context context;
    private final int itemStyle;

    public AdapterStorefrontIssues(Context context, ArrayList<EntityStorefrontIssue> issues) {
        this.context = context;

        this.issues = issues;
        this.layoutInflater = LayoutInflater.from(this.context);

        // Read once from the application context; any value other than 1, 2, 3 or 5 falls back to
        // the style-4 layout.
        itemStyle = App.getContext().getResources().getInteger(R.integer.storefront_item_style);
    }

    @Override
    public int getCount() {
        return this.issues.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the issue's magazineIssueUDID.
        return this.issues.get(position).magazineIssueUDID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only the fields for views in the chosen layout are looked up and the rest stay null; the
        // binding below touches only the fields of the same style.
        if (convertView == null) {
            if (itemStyle == 1) {
                convertView = layoutInflater.inflate(R.layout.storefront_item_1, parent, false);
                holder = new ViewHolder();
                holder.txtTitle = convertView.findViewById(R.id.txtTitle);
            }
            else if (itemStyle == 2) {
                convertView = layoutInflater.inflate(R.layout.storefront_item_2, parent, false);
                holder = new ViewHolder();
                holder.txtRetailer = convertView.findViewById(R.id.txtRetailer);
                holder.txtDate = convertView.findViewById(R.id.txtDate);
            }
            else if (itemStyle == 3) {
                convertView = layoutInflater.inflate(R.layout.storefront_item_3, parent, false);
                holder = new ViewHolder();
                holder.txtTitle = convertView.findViewById(R.id.txtTitle);
                holder.txtDate = convertView.findViewById(R.id.txtDate);
            }
            else if (itemStyle == 5) {
                convertView = layoutInflater.inflate(R.layout.storefront_item_5, parent, false);
                holder = new ViewHolder();
            }
            else { //Fallback to default design
                convertView = layoutInflater.inflate(R.layout.storefront_item_4, parent, false);
                holder = new ViewHolder();
                holder.txtTitle = convertView.findViewById(R.id.txtTitle);
                holder.txtSubtitle = convertView.findViewById(R.id.txtSubtitle);
                holder.txtDate = convertView.findViewById(R.id.txtDate);
            }

            // Looked up for every style. All styles set txtIssueNumber below without a null check,
            // so each layout needs that view, while the two images may be absent and are checked
            // before loading.
            holder.txtIssueNumber = convertView.findViewById(R.id.txtIssueNumber);
            holder.imgThumb = convertView.findViewById(R.id.imgThumb);
            holder.imgIcon = convertView.findViewById(R.id.imgIcon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (itemStyle == 1) {
            // For books (isBook equal to 1) the two texts swap, so the issue number shows in the
            // title view and the magazine title shows in the issue-number view.
            if(this.issues.get(position).isBook == 1) {
                holder.txtTitle.setText(this.issues.get(position).magazineIssueNumber);
                holder.txtIssueNumber.setText(this.issues.get(position).magazineTitle);
            } else {
                holder.txtTitle.setText(this.issues.get(position).magazineTitle);
                holder.txtIssueNumber.setText(this.issues.get(position).magazineIssueNumber);
            }
        }
        else if (itemStyle == 2) {
            holder.txtRetailer.setText(this.issues.get(position).retailer);
            holder.txtIssueNumber.setText(this.issues.get(position).magazineIssueNumber);

            // Style 2 shows a validity range: the release and expiry dates, each formatted by
            // dateFromString, joined as "release - expire".
            String dateStr = DateTimeFormatter.dateFromString(this.issues.get(position).releaseDate) + " - " + DateTimeFormatter.dateFromString(this.issues.get(position).expireDate);
            holder.txtDate.setText(dateStr);
        }
        else if (itemStyle == 3) {
            holder.txtTitle.setText(this.issues.get(position).magazineTitle);

            String issueNumberStr = this.issues.get(position).magazineIssueNumber;

            String dateStr = DateTimeFormatter.longDateFromString(this.issues.get(position).releaseDate);
            holder.txtDate.setText(dateStr);
            holder.txtIssueNumber.setText(issueNumberStr);
        }
        else if (itemStyle == 5) {
            // Style 5 binds only the issue number as text; the images below fill the rest of its
            // row.
            String issueNumberStr = this.issues.get(position).magazineIssueNumber;
            holder.txtIssueNumber.setText(issueNumberStr);
        }
        else { //Fallback to default design
            holder.txtTitle.setText(this.issues.get(position).magazineTitle);
            holder.txtSubtitle.setText(this.issues.get(position).magazineSubtitle);

            String issueNumberStr = this.issues.get(position).magazineIssueNumber;

            String dateStr = DateTimeFormatter.longDateFromString(this.issues.get(position).releaseDate);
            holder.txtDate.setText(dateStr);
            holder.txtIssueNumber.setText(issueNumberStr);
        }

        if(holder.imgThumb != null) {
            // The placeholder shows while the cover loads. A new load into the same ImageView on a
            // recycled row replaces the earlier request.
            Glide.with(context).load(this.issues.get(position).frontPageURL)
                    .placeholder(R.drawable.storefront_placeholder)
                    .into(holder.imgThumb);
        }

        if(holder.imgIcon != null) {
            Glide.with(context).load(this.issues.get(position).icon)
                    .into(holder.imgIcon);
        }

        return convertView;
    }

    /**
     * Views of one row; which fields are set depends on the item style.
     */
    static class ViewHolder {
        ImageView imgThumb;
        ImageView imgIcon;
        TextView txtTitle;
        TextView txtSubtitle;
        TextView txtIssueNumber;
        TextView txtDate;
        TextView txtRetailer;
    }
}
