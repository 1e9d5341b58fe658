/*
 * Gson and Serializable model of a language the backend offers, with its topics and three menu
 * trees. getCode and getCountry remap a few raw codes, and isCode matches either the raw or the
 * remapped code.
 */
package io.valralor.android.request.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Language implements Serializable {
	public int id;
	public Topic[] topics;
	public String name;
	public String code;
	public String getCode() {
		// Case-insensitive remap: me→sr, meC→cu, EL or gr→grk; any other code is returned
		// unchanged. Code must be non-null.
		return (code.equalsIgnoreCase("me") ? "sr" : (code.equalsIgnoreCase("meC") ? "cu" : (code.equalsIgnoreCase("EL") || code.equalsIgnoreCase("gr") ? "grk" : code)));
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getCountry() {
		// Both me and meC give country ME; every other code gives an empty string.
		return (code.equalsIgnoreCase("me") ? "ME" : (code.equalsIgnoreCase("meC") ? "ME" : ""));
	}
	@SerializedName("default")
	private int isDefault;

	@SerializedName("left_menu")
	public MenuItem[] leftMenus;	// left side navigational drawer
	@SerializedName("top_menu")
	public MenuItem[] topMenus;
	@SerializedName("header_menu")
	public MenuItem[] headerMenu;

	public MenuItem[] leftMenus() {
		return leftMenus;
	}

	public MenuItem[] headerMenu() {
		return headerMenu;
	}

	public Boolean isDefault() { return isDefault == 1; }
	public void setDefault(boolean b) {
		isDefault = b ? 1 : 0;
	}
	public boolean isCode(String code) {
		if (this.code.equalsIgnoreCase(code)){
			return true;
		}
		// Example: a language with code "me" matches both isCode("me") and isCode("sr").
		return getCode().equalsIgnoreCase(code);
	}
}
