package com.zenvano.drshopper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The shared fixture: the app's database, lists made through the app's classes, screen helpers. */
@RunWith(AppTestRunner.class)
@Config(shadows = AppTest.ViewToast.class)
public abstract class AppTest {
	/** Toasts as the platform makes them for this target SDK: a layout around a TextView. */
	@Implements(Toast.class)
	public static class ViewToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = new Toast(context);
			LinearLayout layout = new LinearLayout(context);
			TextView view = new TextView(context);
			view.setText(text);
			layout.addView(view);
			toast.setView(layout);
			toast.setText(text);
			toast.setDuration(duration);
			return toast;
		}

		@Implementation
		protected static Toast makeText(Context context, int resId, int duration) {
			return makeText(context, context.getString(resId), duration);
		}
	}

	protected final Application app = RuntimeEnvironment.getApplication();
	protected ListsDbAdapter db;

	@Before
	public void openDb() {
		db = ListsDbAdapter.getInstance(app);
	}

	@After
	public void closeDb() {
		db.close();
	}

	/** A list with items "title:qtty:price:category id"; a leading "+" marks a bought item. */
	protected long list(String title, String... items) {
		long id = new ListHeader(db, title).getRowId();
		for (String spec : items) {
			String[] f = spec.replace("+", "").split(":");
			ListItem item = new ListItem(db, id, f[0]);
			item.setQtty(f.length > 1 ? Double.valueOf(f[1]) : 1.0);
			item.setPrice(f.length > 2 ? Double.valueOf(f[2]) : 0.0);
			item.setCategoryId(f.length > 3 ? Long.valueOf(f[3]) : 0);
			item.setBought(spec.startsWith("+"));
			item.save();
		}
		return id;
	}

	/** Starts a screen as Android does, with extras given as key, value pairs. */
	protected <T extends Activity> T start(Class<T> screen, Object... extras) {
		Intent intent = new Intent(app, screen);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	protected static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static void menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
	}

	/** Picks a context menu item on the row at a list position. */
	protected static boolean context(Activity a, int itemId, int position) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
		return a.onContextItemSelected(new RoboMenuItem(itemId) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	/** The text of one view in each row of a list, or the row's own text for a header row. */
	protected static List<String> rows(ListView list, int viewId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			texts.add(((TextView) (row instanceof TextView ? row : row.findViewById(viewId))).getText().toString());
		}
		return texts;
	}

	protected static void click(ListView list, int position) {
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** Makes an activity answer the VIEW intent of this URI, as a market app does. */
	protected void market(String uri) {
		answer(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	protected void answer(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "market";
		info.activityInfo.name = "market.Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}
}
