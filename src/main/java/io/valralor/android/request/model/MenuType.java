/*
 * Menu entry kinds; Gson matches the backend's type string to the constant with the same name.
 */
package io.valralor.android.request.model;

public enum MenuType {
	url,
	html,
	home,
	settings,
	about,
	my_content,
	user,
	privacy,
	podcasts,
	podcast_history,
	qr_scanner,
	vip,
	my_issues,
	my_categories,
	subscriptions_of_user,
	user_profile
}
