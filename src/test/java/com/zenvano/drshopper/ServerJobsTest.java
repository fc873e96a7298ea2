/*
 * Runs sending, importing and the update check against a local ListsServer, reached through the
 * JVM's proxy properties. Each test calls serve() first. It creates the outbox folder the server
 * writes mails into, points the http and https proxy properties at the server, and makes the
 * server's keys the trusted ones for TLS. stopServer() undoes all of this after every test.
 * Results produced on background threads are waited for with await() or a thread join, followed by
 * idle() so the main looper shows them.
 */
package com.zenvano.drshopper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import example.lists.ListsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

/** Sending, importing and the update check, through the lists server stand-in as the app's proxy. */
public class ServerJobsTest extends AppTest {
	/**
	 * JUnit gives each test a fresh temporary folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ListsServer server;
	File outbox;

	/**
	 * The version argument decides the update check's outcome in the tests: 1 gives no dialog, 2
	 * gives the Update dialog.
	 */
	void serve(String version) throws Exception {
		outbox = tmp.newFolder();
		server = new ListsServer(0, outbox, version);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The ports are read back from the server, so the proxy settings use whatever ports it
		// bound.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getTunnelPort()));
		// A PKIX trust manager built from the server's key store, installed as the default
		// SSLContext, lets HTTPS calls through the tunnel port accept the server's certificate.
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
		trust.init(server.getKeys());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, trust.getTrustManagers(), null);
		SSLContext.setDefault(tls);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		// Restoring the platform's Default context keeps later tests from trusting only this
		// server.
		SSLContext.setDefault(SSLContext.getInstance("Default"));
	}

	/**
	 * Sends the list by mail through menu item 8 and returns the toast text. Toasts are reset
	 * first, so an earlier toast cannot end the wait.
	 */
	static String send(ShoppingList list, String to) throws Exception {
		ShadowToast.reset();
		menu(list, 8);
		((TextView) dialog().findViewById(R.id.email_addr)).setText(to);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> toast() != null);
		return toast();
	}

	/** Runs the main looper until the work of a background thread has shown, 10 s at most. */
	static void await(BooleanSupplier shown) throws InterruptedException {
		// 200 rounds of 50 ms cap the wait at 10 s. idle() after each sleep runs the main looper
		// so posted UI work takes place.
		for (int i = 0; i < 200 && !shown.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
	}

	String mail() throws Exception {
		// Reads the first file in the outbox as UTF-8 text.
		return new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), UTF_8);
	}

	@Test
	public void sendingMailsTheUnboughtItemsWithTheImportLink() throws Exception {
		serve("1");
		// Clearing only the http proxy host shows that the send goes over https, through the
		// tunnel port.
		System.clearProperty("http.proxyHost"); // the list goes by https alone
		ShoppingList list = start(ShoppingList.class, "_id", list("Weekend", "Milk:2", "Tea", "+Eggs"));
		// An empty address sends nothing, so the outbox stays empty.
		send(list, "");
		assertEquals(0, outbox.listFiles().length);
		assertEquals("The list has been sent", send(list, "ann@mail.example"));
		String mail = mail();
		// The mail has To and Subject headers, then one line per unbought item with its quantity.
		// Tea shows x 1, and the bought Eggs is left out.
		assertTrue(mail, mail.startsWith("To: ann@mail.example\nSubject: Weekend\n\nMilk x 2\nTea x 1\n"));
		assertFalse(mail.contains("Eggs"));
		assertTrue(mail.matches("(?s).*drshopper://[0-9a-f]{32}\n"));
		// With the server stopped, the same send fails and toasts the failure message.
		server.stop();
		assertEquals("The list could not be sent", send(list, "ann@mail.example"));
	}

	DrShopper main;

	/**
	 * Opens DrShopper with a VIEW intent for the link and waits until the result dialog has
	 * replaced the progress dialog.
	 */
	AlertDialog imported(String link) throws Exception {
		main = start(DrShopper.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		await(() -> !(dialog() instanceof ProgressDialog));
		return dialog();
	}

	@Test
	public void aLinkImportsTheListOnce() throws Exception {
		serve("1");
		send(start(ShoppingList.class, "_id", list("Weekend", "MILK:2", "tea")), "ann@mail.example");
		// The dictionary entry for milk (price 1.2, category 3) is added after sending, so the
		// import has to take the price and category from the local dictionary.
		db.addItemToDict("milk", 1.2, 3L);
		String link = mail().replaceAll("(?s).*(drshopper://\\w+).*", "$1");
		AlertDialog done = imported(link);
		assertEquals("The list has been imported", shadowOf(done).getMessage());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming the dialog opens the imported list, whose id is read from the started intent.
		long id = started(main).getLongExtra("_id", 0);
		assertEquals("Weekend", new ListHeader(db, id).getTitle());
		ListItem milk = db.searchItemInList(id, "milk");
		// The mailed MILK and tea are stored title-cased, with the mailed quantity 2 and the
		// dictionary's price and category, Dairy.
		assertEquals("Milk", milk.getTitle());
		assertEquals(2.0, milk.getQtty(), 0);
		assertEquals(1.2, milk.getPrice(), 0);
		assertEquals("Dairy", milk.getCategoryName());
		assertEquals("Tea", db.searchItemInList(id, "tea").getTitle());
		// Importing the same link again is refused. An unknown code of the right length and a
		// too-short code both fail.
		assertEquals("This list has already been imported", shadowOf(imported(link)).getMessage());
		assertEquals("The list could not be imported",
				shadowOf(imported("drshopper://0123456789abcdef0123456789abcdef")).getMessage());
		assertEquals("The list could not be imported", shadowOf(imported("drshopper://short")).getMessage());
	}

	/**
	 * Starts DrShopper, reads the checkUpdate thread from its mNotifier field by reflection, and
	 * waits up to 10 s for it before running the looper and returning the latest dialog.
	 */
	AlertDialog updateCheck() throws Exception {
		DrShopper main = start(DrShopper.class);
		Thread check = field(field(main, "mNotifier"), "checkUpdate");
		check.join(10000);
		idle();
		return dialog();
	}

	@Test
	public void aNewerVersionOffersTheUpdate() throws Exception {
		market("market://search?q=pname:com.zenvano.drshopper");
		serve("1");
		// A server version of 1 offers no update.
		assertNull(updateCheck());
		// The notifier's preferences are cleared and the server is restarted on version 2 before
		// the second check, which then shows the Update dialog.
		app.getSharedPreferences(UpdateNotifier.PREFS_NAME, 0).edit().clear().commit();
		server.stop();
		serve("2");
		assertEquals("Update", shadowOf(updateCheck()).getTitle());
	}
}
