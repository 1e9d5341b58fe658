/*
 * Gson and Serializable model of one navigation entry, with nested sub_menus and right_menu trees,
 * plus helpers that choose a drawable and detect user pages.
 */
package io.valralor.android.request.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import io.valralor.android.R;

import java.io.Serializable;

public class MenuItem implements Serializable {
	public int id;
	public MenuType type;
	public String title;
	public String url;
	public String color;
	public String line_color;
	@SerializedName("related_articles")
	public int[] relatedArticles;
	public String icon;
	@SerializedName("sort_order")
	public int sort;
	@SerializedName("is_sub_menu")
	public int isSubMenuItem; //0 or 1 (1 if the item is sub-menu)
	@SerializedName("article_swipe")
	public Boolean canSwipe; // swiping enabled

	@SerializedName("sub_menus")
    public MenuItem[] subMenu;

	@SerializedName("right_menu")
    public MenuItem[] rightMenu;

	/**
	 * Known types get fixed drawables: about and privacy share ic_info, and my_content and
	 * my_issues share ic_saved_content. Unmatched types fall through to the icon name.
	 */
	public Integer getIconResId(Context context) {
		if (type != null) {
			switch (type) {
				case user:
					return R.drawable.ic_user;
				case home:
					return R.drawable.ic_home;
				case about:
				case privacy:
					return R.drawable.ic_info;
				case settings:
					return R.drawable.ic_settings;
				case my_content:
					return R.drawable.ic_saved_content;
				case my_issues:
					return R.drawable.ic_saved_content;
			}
		}
		if (!TextUtils.isEmpty(this.icon)) {
			// Looks up the icon name as a drawable in the app package; getIdentifier returns 0,
			// not null, when no drawable has that name.
			return context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
		}
		// Reached when no type matched and no icon name was given.
		return null;
	}

	public boolean isUserPageType(){
		return type == MenuType.user || type == MenuType.user_profile;
	}
}
