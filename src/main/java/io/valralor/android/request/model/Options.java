/*
 * Gson and Serializable model of display options sent by the backend. Fields with initializers
 * keep their defaults when the key is missing from the JSON, but an explicit JSON null replaces
 * them with null. Four flags are private or null-checked and read through methods; when the
 * backend leaves them null, these fall back to a boolean resource or to App checks.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import io.valralor.android.App;
import io.valralor.android.R;

import java.io.Serializable;

public class Options implements Serializable {
	@SerializedName(value = "app_greeting")
	public String appGreeting;
	@SerializedName("show_select_all_topics")
	public Boolean showSelectAllTopics = false;
	@SerializedName("load_article_from_url")
	public Boolean loadArticleFromUrl;

	@SerializedName("show_article_zoom")
	public Boolean showArticleZoom;

	@SerializedName("show_search_button")
	public Boolean showSearchButton;

	@SerializedName("has_bottom")
	public Boolean has_bottom = false;

	@SerializedName("has_top")
	public Boolean has_top = null;

	@SerializedName("multilanguage")
	public Boolean multilanguage;

	@SerializedName("show_title_bar")
	public Boolean show_title_bar = false;

	@SerializedName("swipe_between_categories")
	private Boolean swipe_between_categories;

	@SerializedName("show_bottom_bar")
	public Boolean show_bottom_bar = false;

	@SerializedName("show_labels_in_bottom")
	private Boolean show_labels_in_bottom;

	public boolean canSwipeBetweenCategories(){
		if(swipe_between_categories == null){
			// A missing value falls back to the can_swipe_bottom_category boolean resource.
			return App.INSTANCE.getResources().getBoolean(R.bool.can_swipe_bottom_category);
		}
		return swipe_between_categories == true;
	}

	public boolean hasTop() {
		if (has_top == null) {
			// When has_top is missing, the result is true only if one of these App checks is true.
			return App.isDan() || App.isGhana()
					|| App.isBoom93() || App.isTripFoumi()
					|| App.isFonet() || App.isOslobodjenje();
		}
		return has_top;
	}

	public boolean showLabelsInBottom(){
		if(show_labels_in_bottom == null){
			// When the backend leaves it null, the result is true only for the Seha or Dan checks.
			return App.isSeha() || App.isDan();
		}
		return show_labels_in_bottom;
	}

	@SerializedName("disable_comments")
	public Boolean disableComments;

	public boolean showLabelsInTitle(){
		if(show_labels_in_title == null){
			// A missing value falls back to the header_title_for_side_menu boolean resource.
			return App.INSTANCE.getResources().getBoolean(R.bool.header_title_for_side_menu);
		}
		return show_labels_in_title;
	}

	@SerializedName("show_labels_in_title")
	public Boolean show_labels_in_title;
}
