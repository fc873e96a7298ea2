/*
 * Starts the DrShopper activity under Robolectric and prints its title, one line per list row
 * built by its adapter, and the titles of the options menu it creates, so the start screen can be
 * read as text.
 */
package com.zenvano.drshopper;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start: DrShopper as Android starts it, printing its title, its list rows and its menu.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(AppTestRunner.class)
public class Start {
	@Test
	public void start() {
		// Robolectric's setup() runs the activity through create, start and resume, so the list
		// and its adapter are in place before they are read.
		DrShopper main = Robolectric.buildActivity(DrShopper.class).setup().get();
		System.out.println("== " + main.getTitle() + " ==");
		ListView list = (ListView) main.findViewById(android.R.id.list);
		if (list.getAdapter().isEmpty())
			System.out.println("(no lists yet)");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(((TextView) row.findViewById(R.id.lists_title)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.lists_info)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.lists_count)).getText());
		}
		// A MenuBuilder is built directly so that onCreateOptionsMenu can fill it outside any
		// action bar and its items can be counted.
		MenuBuilder menu = new MenuBuilder(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			System.out.println("[menu] " + menu.getItem(i).getTitle());
	}
}
