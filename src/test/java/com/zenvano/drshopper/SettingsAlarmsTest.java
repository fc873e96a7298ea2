/*
 * Checks that preferences, the links on the settings screen, and alarms change what the app does.
 * tapSetting() opens AppSettings the way a user would, from the main menu, and clicks a preference
 * by its position on the screen, so each test names preferences by position. Alarms are fired by
 * sending the shadow AlarmManager's PendingIntent. The reboot test sends the boot broadcast to
 * check that stored alarms are scheduled again.
 */
package com.zenvano.drshopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.preference.ListPreference;

import org.junit.Test;

public class SettingsAlarmsTest extends AppTest {
	/** Opens the settings from the main menu and taps the entry at this position. */
	AppSettings tapSetting(DrShopper main, int position) {
		menu(main, R.id.settings);
		// Starts the activity from the intent the main screen launched, then calls the preference
		// screen's onItemClick directly with the position.
		AppSettings settings = start(AppSettings.class, started(main));
		settings.getPreferenceScreen().onItemClick(null, null, position, 0);
		return settings;
	}

	@Test
	public void settingsChangeWhatTheAppDoes() throws Exception {
		market("market://search?q=pname:com.zenvano.drshopper");
		DrShopper main = start(DrShopper.class);
		// By default the main screen does not use the sensor for orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, main.getRequestedOrientation());
		tapSetting(main, 0);
		// After position 0 is tapped, a RESULT_OK from the settings makes DrShopper switch to
		// sensor orientation.
		shadowOf(main).receiveResult(new Intent(main, AppSettings.class), Activity.RESULT_OK, null);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, main.getRequestedOrientation());
		tapSetting(main, 1);
		app.getSharedPreferences(UpdateNotifier.PREFS_NAME, 0).edit().clear().commit();
		// After position 1 is tapped and the notifier's preferences are cleared, a new DrShopper
		// has no mNotifier.
		assertNull(field(start(DrShopper.class), "mNotifier"));
		tapSetting(main, 2);
		long id = list("L", "Milk");
		// After position 2 is tapped, a tap on row 1 of a list opened with activity_mode false no
		// longer marks Milk bought.
		click(ShoppingListTest.items(start(ShoppingList.class, "_id", id, "activity_mode", false)), 1);
		assertFalse(db.searchItemInList(id, "Milk").getBought());
	}

	@Test
	public void theDictionaryAndTheCategoriesOpenFromTheSettings() {
		// Position 5 opens the dictionary editor and position 6 the categories list.
		AppSettings settings = tapSetting(start(DrShopper.class), 5);
		assertEquals(DicEditor.class.getName(), started(settings).getComponent().getClassName());
		settings.getPreferenceScreen().onItemClick(null, null, 6, 0);
		assertEquals(CategoriesList.class.getName(), started(settings).getComponent().getClassName());
		// The home action finishes the settings screen.
		menu(settings, android.R.id.home);
		assertTrue(settings.isFinishing());
	}

	@Test
	public void pricesFollowTheLocaleChosenInTheSettings() {
		long id = list("L", "Milk:2:1.5");
		DrShopper main = start(DrShopper.class);
		menu(main, R.id.settings);
		AppSettings settings = start(AppSettings.class, started(main));
		((ListPreference) settings.findPreference(AppLocale.LOCALE_KEY)).setValue("de_DE");
		// Milk at 2 x 1.5 gives 3,00 € with nothing bought, so the row reads 0/1 and 0,00 €/3,00
		// €. The no-break space before € is replaced so the strings compare.
		assertEquals("0/1 (0,00 €/3,00 €)  ", rows(DrShopperTest.lists(main), R.id.lists_count).get(0).replace('\u00a0', ' '));
		ShoppingList list = start(ShoppingList.class, "_id", id);
		assertEquals("0,00 €/3,00 €", list.getSupportActionBar().getSubtitle().toString().replace('\u00a0', ' '));
	}

	@Test
	public void aFiredAlarmPostsTheNotificationThatOpensTheList() throws Exception {
		long id = list("Party");
		DrShopperTest.setAlarm(start(DrShopper.class));
		// The test sends the next scheduled alarm's PendingIntent itself, as if the alarm had
		// fired.
		shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		idle();
		// The notification is looked up under the list id cast to int.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification((int) id);
		assertEquals("Party", shadowOf(n).getContentTitle());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ShoppingList.class.getName(), open.getComponent().getClassName());
		assertEquals(id, open.getLongExtra("_id", 0));
		// The extra is read with a default of true, so an absent activity_mode extra fails.
		assertFalse(open.getBooleanExtra("activity_mode", true));
	}

	@Test
	public void afterABootTheStoredAlarmsAreSetAgain() {
		// One hour ahead, so the alarm still lies in the future when it is scheduled again.
		long time = System.currentTimeMillis() + 3600000L;
		db.setListAlarm(list("A"), time);
		list("B");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		AlarmManager am = app.getSystemService(AlarmManager.class);
		// List B has no stored alarm, so exactly one alarm must be scheduled, at A's stored time.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		assertEquals(time, shadowOf(am).getNextScheduledAlarm().getTriggerAtMs());
	}
}
