/*
 * Pager adapter that turns a list of sections into one tab page each. setItems replaces the
 * sections, builds a FragSectionTab per section with its title, id, type, url and css as
 * arguments, and then notifies the pager. getItemPosition makes the pager drop the pages it showed
 * before. getPageTitle and getTabView label the tabs from the same section list, so items and
 * fragments must stay the same length.
 */
package io.valralor.android.dev.storefront;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.intellex.pcpress.R;

import io.valralor.android.dev.models.moments.Section;
import io.valralor.android.dev.section.FragSectionTab;

import java.util.ArrayList;
import java.util.List;

public class AdapterStorefrontTabs extends FragmentStatePagerAdapter {

    private static final String TAG = "AdapterStorefrontTabs";
    private ArrayList<Section> items = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public void setItems(ArrayList<Section> gotTabs) {
        items = gotTabs;

        // Old pages are discarded, and new fragments are created on every call.
        fragments.clear();

        for (Section tab : items) {
            FragSectionTab ft = new FragSectionTab();
            Bundle bundle = new Bundle();
            bundle.putString("title", tab.title);
            bundle.putString("id", tab.categoryId);
            bundle.putString("type", tab.type);
            bundle.putString("url", tab.url);
            bundle.putString("css", tab.css);
            ft.setArguments(bundle);
            fragments.add(ft);

            // Marks the first section's page as selected while the pages are being built.
            if (items.indexOf(tab) == 0) {
                ft.onSelected();
            }
        }

        this.notifyDataSetChanged();

    }

    public AdapterStorefrontTabs(FragmentManager fm) {
        super(fm);

    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        if (fragments == null)
            return 0;

        return fragments.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // setItems makes new pages, so a page shown before is replaced
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }

    /**
     * Inflated with no parent, so the caller must attach the returned view itself.
     */
    public View getTabView(int pos, Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.tab_title, null);
        TextView tv = v.findViewById(R.id.tab_title_text);
        tv.setText(getPageTitle(pos));
        return v;
    }

    public boolean hasItems() {

        return !items.isEmpty();
    }

}
