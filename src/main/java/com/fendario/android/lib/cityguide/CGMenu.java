package com.fendario.android.lib.cityguide;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import com.fendario.android.lib.cityguide.activities.BookmarkListActivity;
import com.fendario.android.lib.cityguide.activities.HomeActivity;
import com.fendario.android.lib.cityguide.activities.InstantSearchActivity;
import com.fendario.android.lib.cityguide.activities.RecentListActivity;
import com.fendario.android.lib.cityguide.activities.SettingActivity;

/**
 * The options menu of every city guide screen: Home, Search, Recents, Saves and Settings. Each
 * item carries the Intent of its screen, which the menu starts when the item is chosen.
 */
public class CGMenu {

	private static final int MENU_HOME = Menu.FIRST;
	private static final int MENU_SEARCH = Menu.FIRST + 1;
	private static final int MENU_RECENTS = Menu.FIRST + 2;
	private static final int MENU_SAVES = Menu.FIRST + 3;
	private static final int MENU_SETTINGS = Menu.FIRST + 4;

	public static void initMenu(Menu menu, Activity activity) {
		Intent home = new Intent(activity, HomeActivity.class);
		// Back to the Home screen already in the task rather than a second one.
		home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		menu.add(Menu.NONE, MENU_HOME, MENU_HOME, R.string.menu_home).setIcon(R.drawable.menu_home).setIntent(home);
		menu.add(Menu.NONE, MENU_SEARCH, MENU_SEARCH, R.string.menu_find).setIcon(R.drawable.ic_menu_search)
				.setIntent(new Intent(activity, InstantSearchActivity.class));
		menu.add(Menu.NONE, MENU_RECENTS, MENU_RECENTS, R.string.my_recent).setIcon(R.drawable.ic_menu_recent_history)
				.setIntent(new Intent(activity, RecentListActivity.class));
		menu.add(Menu.NONE, MENU_SAVES, MENU_SAVES, R.string.my_saves).setIcon(R.drawable.menu_star)
				.setIntent(new Intent(activity, BookmarkListActivity.class));
		menu.add(Menu.NONE, MENU_SETTINGS, MENU_SETTINGS, R.string.settings).setIcon(R.drawable.ic_menu_preferences)
				.setIntent(new Intent(activity, SettingActivity.class));
	}
}
