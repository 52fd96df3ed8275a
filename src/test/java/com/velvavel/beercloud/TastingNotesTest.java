package com.velvavel.beercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** A beer's tasting notes, and writing one. */
public class TastingNotesTest extends SiteTestCase {

	private static SharedPreferences prefs() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(app.getString(R.string.sharedpreferences_name), Context.MODE_PRIVATE);
	}

	/** Stores hopfan as a signed-in user would be stored, with that pass and session. */
	private static void signIn(String pass, String sessid) {
		prefs().edit().putString("name", "hopfan").putInt("uid", 3).putString("pass", pass)
				.putString("sessionid", sessid).putLong("sessionid_timestamp", System.currentTimeMillis()).commit();
	}

	/** A new note on beer 101, as the product page opens it. */
	private static ActivityController<NoteEditActivity> editor() {
		Intent write = new Intent().putExtra("title", "Fog City Stout").putExtra("nid", 101);
		ActivityController<NoteEditActivity> c = Robolectric.buildActivity(NoteEditActivity.class, write).setup();
		settle();
		return c;
	}

	private static void type(Activity edit, String title, String body) {
		((EditText) edit.findViewById(R.id.tasting_note_title)).setText(title);
		((EditText) edit.findViewById(R.id.tasting_note_body)).setText(body);
	}

	private static void scrollToEnd(ListView list) {
		for (int i = 0; i < 3; i++) {
			list.setSelection(list.getCount() - 1);
			settle();
		}
	}

	@Test
	public void notesLoadTenAtATimeAsListScrolls() {
		ProductActivity product = start(ProductActivity.class, new Intent().putExtra("nid", 101));
		product.findViewById(R.id.btn_view_notes).performClick();
		Intent show = shadowOf(product).getNextStartedActivity();
		assertEquals(TastingNotesActivity.class.getName(), show.getComponent().getClassName());
		ActivityController<TastingNotesActivity> c = Robolectric.buildActivity(TastingNotesActivity.class, show).create();
		ListView list = c.get().getListView();
		assertEquals(1, list.getFooterViewsCount()); // the loading row while the first page loads
		settle();
		assertEquals(10, list.getCount()); // the first page alone: the list has not been scrolled
		c.start().resume().visible();
		settle();

		scrollToEnd(list);
		assertEquals(13, list.getCount());
		assertEquals(0, list.getFooterViewsCount());
		assertEquals("Note 1", cell(list, 0, "subject"));
		assertEquals("Note 13", cell(list, 12, "subject"));

		shadowOf(c.get()).clickMenuItem(R.id.write);
		NoteEditActivity edit = follow(c.get(), NoteEditActivity.class);
		assertEquals(101, edit.getIntent().getIntExtra("nid", 0));
		assertEquals("Notes for Fog City Stout", text(edit, R.id.title_text));
	}

	@Test
	public void notesWithoutSiteEndEmpty() {
		mSite.stop();
		ListView list = start(TastingNotesActivity.class, new Intent().putExtra("nid", 101)).getListView();
		assertEquals(0, list.getCount());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void writtenNoteShowsInNotesAndMyCloud() {
		ProductActivity product = start(ProductActivity.class, new Intent().putExtra("nid", 101));
		shadowOf(product).clickMenuItem(2); // Write Tasting Notes
		NoteEditActivity edit = follow(product, NoteEditActivity.class);

		// No user yet: sign in first.
		IntentForResult ask = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(10001, ask.requestCode);
		LoginActivity login = start(LoginActivity.class, ask.intent);
		((EditText) login.findViewById(R.id.login_username)).setText("hopfan");
		((EditText) login.findViewById(R.id.login_password)).setText("secret");
		ViewGroup form = (ViewGroup) login.findViewById(R.id.login_dialog);
		form.getChildAt(form.getChildCount() - 1).performClick(); // Sign in
		settle();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(edit).receiveResult(ask.intent, Activity.RESULT_OK, null);

		type(edit, "Foggy morning", "Roasty and smooth.");
		edit.findViewById(R.id.tasting_note_confirm).performClick();
		settle();
		assertTrue(edit.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

		product.findViewById(R.id.btn_view_notes).performClick();
		ListView notes = follow(product, TastingNotesActivity.class).getListView();
		scrollToEnd(notes);
		assertEquals(14, notes.getCount());
		assertEquals("Foggy morning", cell(notes, 13, "subject"));

		Shell shell = start(Shell.class, null);
		shell.getTabHost().setCurrentTab(2);
		shell.findViewById(R.id.btn_my_tasting_notes).performClick();
		MyTastingNotesListActivity mine = follow(shell, MyTastingNotesListActivity.class);
		assertEquals(7, mine.getListView().getCount()); // user 3 had six
		assertEquals("Foggy morning", cell(mine.getListView(), 0, "title"));
		ShellTest.clickRow(mine.getListView(), 0);
		NoteEditActivity again = follow(mine, NoteEditActivity.class);
		assertEquals(15, again.getIntent().getIntExtra("cid", 0));
		assertEquals("Foggy morning", text(again, R.id.tasting_note_title));
		assertEquals("Roasty and smooth.", text(again, R.id.tasting_note_body));
	}

	@Test
	public void discardAsksFirstAndDraftSurvivesPause() {
		signIn("secret", null);
		NoteEditActivity edit = editor().get();
		edit.findViewById(R.id.tasting_note_cancel).performClick();
		assertTrue(edit.isFinishing()); // nothing typed: no question
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ActivityController<NoteEditActivity> c = editor();
		type(c.get(), "Half a thought", "");
		c.get().findViewById(R.id.tasting_note_cancel).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(c.get().isFinishing());
		c.pause().stop().destroy();

		// The draft comes back in the next editor on that beer; Discard's OK clears it.
		c = editor();
		assertEquals("Half a thought", text(c.get(), R.id.tasting_note_title));
		c.get().findViewById(R.id.tasting_note_cancel).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		assertEquals("", text(editor().get(), R.id.tasting_note_title));
	}

	@Test
	public void refusedSaveSignsInOnceThenAsksForLogin() {
		signIn("secret", "bogus");
		ActivityController<NoteEditActivity> c = editor();
		NoteEditActivity edit = c.get();
		type(edit, "Second pour", "Better on tap.");
		edit.findViewById(R.id.tasting_note_confirm).performClick();
		settle();
		assertTrue(edit.isFinishing());
		c.pause().stop().destroy();
		assertEquals("", text(editor().get(), R.id.tasting_note_title)); // a saved note leaves no draft
		assertFalse("bogus".equals(prefs().getString("sessionid", null)));
		ListView mine = start(MyTastingNotesListActivity.class, null).getListView();
		assertEquals("Second pour", cell(mine, 0, "title"));

		// The stored pass is refused too: the sign-in screen opens.
		signIn("stale", "bogus");
		edit = editor().get();
		type(edit, "Third pour", "Flat.");
		edit.findViewById(R.id.tasting_note_confirm).performClick();
		settle();
		assertFalse(edit.isFinishing());
		IntentForResult ask = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), ask.intent.getComponent().getClassName());
		assertEquals(10001, ask.requestCode);
	}
}
