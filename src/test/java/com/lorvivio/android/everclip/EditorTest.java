/*
 * Drives the clip editor activity under Robolectric, one test per case: new and stored notes,
 * snippets with their checks, shared links, text and files, and the banner. Each test builds an
 * intent, runs the activity through setup, works its views and menu items, then closes it. It
 * reads the result back from the clip database by title. Saving happens on close, so every
 * database check after close() covers the save done during pause, stop or destroy. Some tests
 * expect clips titled "Welcome to EverClip", "Shopping list", "sig3" and "Example link" to already
 * be stored.
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.ui.ClipperActivity;
import com.lorvivio.android.everclip.ui.SaveToEvernoteActivity;
import com.lorvivio.android.everclip.ui.fragment.TextClipperFragment;
import com.lorvivio.android.everclip.ui.fragment.WebClipperFragment;
import com.lorvivio.android.everclip.ui.view.SlidingUpPanelLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The note, snippet and link editors, sharing into the app and the editor banner. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {

	/**
	 * Gives each test its own folder for the PDF files, which the rule deletes after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Context ctx;

	@Before
	public void setUp() {
		// The application Robolectric builds for this test; used for the database, preferences and
		// string lookups.
		ctx = RuntimeEnvironment.getApplication();
		// Clears the static AppVar filter and flags and points external storage at the grandparent
		// of CACHE_PATH, so static state set by one test cannot leak into the next.
		Host.reset();
		// The cache folder must exist before a shared file is copied into it.
		new File(AppAPI.CACHE_PATH).mkdirs();
	}

	@Test
	public void newNoteIsSavedOnLeavingAndPreviewRendersMarkdown() {
		// Type 1 with id 0 opens an empty note editor.
		ActivityController<ClipperActivity> c = open(editor(1, 0));
		ClipperActivity a = c.get();
		assertTrue(fragment(a) instanceof TextClipperFragment);
		text(a, R.id.title).setText("Groceries");
		text(a, R.id.content).setText("# Head\nsome **bold** text");
		((SlidingUpPanelLayout) a.findViewById(R.id.sliding_layout)).expandPane();
		// The preview goes in through loadDataWithBaseURL, not a URL, so the rendered HTML is read
		// from the shadow's last loaded data.
		String html = shadowOf((WebView) a.findViewById(R.id.preview)).getLastLoadDataWithBaseURL().data;
		// For example, "**bold**" must come out as <strong>bold</strong>; on failure the HTML is
		// printed.
		assertTrue(html, html.contains("<h1>") && html.contains("<strong>bold</strong>"));
		close(c);
		// The clip only exists after close, which confirms it is saved on leaving.
		Clip clip = clip("Groceries");
		assertEquals(1, clip.type);
		assertEquals("# Head\nsome **bold** text", clip.content);
	}

	@Test
	public void noteIsUpdatedOnlyWhenChangedAndEmptyNoteIsNotSaved() {
		int before = count();
		// A new note left with no title or content adds no row.
		close(open(editor(1, 0)));
		assertEquals(before, count());

		Clip welcome = clip("Welcome to EverClip");
		close(open(editor(1, welcome.id)));
		// An equal time shows that closing an unchanged note wrote nothing.
		assertEquals(welcome.time, clip("Welcome to EverClip").time);

		Clip list = clip("Shopping list");
		ActivityController<ClipperActivity> c = open(editor(1, list.id));
		assertEquals("- Milk\n- Bread\n- Coffee", text(c.get(), R.id.content).getText().toString());
		text(c.get(), R.id.content).setText("- Tea");
		close(c);
		Clip edited = clip("Shopping list");
		assertEquals("- Tea", edited.content);
		// A changed note gets a newer time, and the unchanged count shows it was updated in place
		// rather than inserted again.
		assertTrue(edited.time > list.time);
		assertEquals(before, count());
	}

	@Test
	public void storedNoteWithFileSharesSavesToEvernoteAndDeletes() throws Exception {
		File pdf = tmp.newFile("doc.pdf");
		// Stores a note of type 1 whose stream is the PDF path.
		AppVar.getSharedDbManager(ctx).insertClip(1, "Paper", "**read**", pdf.getAbsolutePath());
		Clip paper = clip("Paper");
		ActivityController<ClipperActivity> c = open(editor(1, paper.id));
		ClipperActivity a = c.get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.image).getVisibility());
		assertEquals(pdf.getAbsolutePath(), text(a, R.id.stream).getText().toString());

		// Tapping the attachment opens a viewer on the file URI, with the MIME type derived from
		// the ".pdf" extension.
		a.findViewById(R.id.image).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());

		// Host.menuItem returns a proxy that only answers getItemId, so this is all a real tap
		// would give the activity.
		a.onOptionsItemSelected(Host.menuItem(R.id.menu_share));
		Intent sent = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
		// Share wraps the real send intent in a chooser, so the text and file sit in the inner
		// intent.
		Intent inner = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("**read**", inner.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(pdf), inner.getParcelableExtra(Intent.EXTRA_STREAM));

		a.onOptionsItemSelected(Host.menuItem(R.id.menu_save));
		// Saving starts the save activity for result with request code 2.
		IntentForResult save = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, save.requestCode);
		assertEquals(SaveToEvernoteActivity.class.getName(), save.intent.getComponent().getClassName());
		assertEquals("Paper", save.intent.getStringExtra("title"));
		// The content is sent as HTML rendered from the Markdown, not as the raw text.
		assertTrue(save.intent.getStringExtra("content").contains("<strong>read</strong>"));
		assertEquals(pdf.getAbsolutePath(), save.intent.getStringExtra("stream"));

		a.onOptionsItemSelected(Host.menuItem(R.id.menu_delete));
		// Delete finishes the activity, then removes the row and the attached file.
		assertTrue(a.isFinishing());
		assertNull(clip("Paper"));
		assertFalse(pdf.exists());
		// Closing after a delete must not save the clip again.
		close(c);
		assertNull(clip("Paper"));
	}

	@Test
	public void validSnippetIsSavedAsType3OnLeaving() {
		ActivityController<ClipperActivity> c = open(editor(3, 0));
		ClipperActivity a = c.get();
		// The editing flag is set while a snippet editor is open and cleared on destroy.
		assertTrue(AppVar.editing);
		text(a, R.id.title).setText("my_sig");
		text(a, R.id.content).setText("Kind regards");
		assertNull(text(a, R.id.title).getError());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		close(c);
		assertFalse(AppVar.editing);
		Clip clip = clip("my_sig");
		assertEquals(3, clip.type);
		assertEquals("Kind regards", clip.content);
		// The abbreviation becomes the key for the snippet text in the snippet map.
		assertEquals("Kind regards", AppVar.getSharedDbManager(ctx).getSnippets().get("my_sig"));
	}

	@Test
	public void badSnippetShowsErrorsAndAsksBeforeClosing() {
		int before = count();
		ActivityController<ClipperActivity> c = open(editor(3, 0));
		ClipperActivity a = c.get();
		TextView abbr = text(a, R.id.title), content = text(a, R.id.content);
		content.setText("Some text");
		// Each row is an abbreviation and the name of the string its error should show. A row with
		// an empty name only sets the text. "ab" (two characters) fails the length check while
		// "abc" below passes. "sig3" fails because a stored snippet already uses it.
		String[][] cases = { { "x", "" }, { "", "snippet_error_empty" }, { "a-b", "snippet_error_invalid_characters" },
				{ "ab", "snippet_error_min_length" }, { "sig3", "snippet_error_already_exists" } };
		for (String[] t : cases) {
			abbr.setText(t[0]);
			if (t[1].isEmpty())
				continue;
			assertEquals(t[0], error(t[1]), String.valueOf(abbr.getError()));
			// While an error shows, back does not finish the activity but asks in a dialog.
			a.onBackPressed();
			assertFalse(t[0], a.isFinishing());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(ctx.getString(R.string.snippet_error_dialog), shadowOf(dialog).getMessage().toString());
			// Dismissing the dialog makes each case open a fresh one.
			dialog.dismiss();
		}
		abbr.setText("abc");
		assertNull(abbr.getError());
		content.setText("");
		assertEquals(error("snippet_error_empty"), String.valueOf(content.getError()));
		a.onBackPressed();
		assertFalse(a.isFinishing());
		// The positive button confirms leaving. Idling the main looper runs the posted work, so
		// the finish has happened before the check.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(a.isFinishing());
		close(c);
		// Leaving through the dialog saves nothing.
		assertEquals(before, count());
		assertNull(clip("abc"));
	}

	@Test
	public void storedSnippetKeepsItsAbbreviation() {
		Clip sig = clip("sig3");
		ActivityController<ClipperActivity> c = open(editor(3, sig.id));
		ClipperActivity a = c.get();
		assertEquals("sig3", text(a, R.id.title).getText().toString());
		// A stored snippet's own abbreviation does not count as already existing.
		text(a, R.id.title).setText("sig3");
		assertNull(text(a, R.id.title).getError());
		text(a, R.id.content).setText("Cheers");
		a.onBackPressed();
		assertTrue(a.isFinishing());
		close(c);
		assertEquals("Cheers", clip("sig3").content);
		// The same id shows the edit updated the row and did not add one.
		assertEquals(sig.id, clip("sig3").id);
	}

	@Test
	public void sharedLinkOpensLinkEditorPreviewsAndIsSavedOnLeaving() {
		// The URL's spaces are trimmed, and a link opens the web editor instead of the note
		// editor.
		ActivityController<ClipperActivity> c = open(share("  https://example.org/page "));
		ClipperActivity a = c.get();
		assertTrue(fragment(a) instanceof WebClipperFragment);
		assertEquals("https://example.org/page", text(a, R.id.url).getText().toString());
		assertEquals("https://example.org/page", shadowOf((WebView) a.findViewById(R.id.preview)).getLastLoadedUrl());
		text(a, R.id.title).setText("Page");
		close(c);
		Clip clip = clip("Page");
		assertEquals(2, clip.type);
		assertEquals("https://example.org/page", clip.content);
	}

	@Test
	public void storedLinkWithoutPreviewIsUpdatedSharedAndSavedToEvernote() {
		// With auto_preview off, the stored link is not loaded and the preview stays hidden.
		android.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("auto_preview", false).commit();
		Clip link = clip("Example link");
		ActivityController<ClipperActivity> c = open(editor(2, link.id));
		ClipperActivity a = c.get();
		assertEquals("https://example.com", text(a, R.id.url).getText().toString());
		WebView preview = (WebView) a.findViewById(R.id.preview);
		assertNull(shadowOf(preview).getLastLoadedUrl());
		assertEquals(View.GONE, preview.getVisibility());
		text(a, R.id.url).setText("https://example.com/new");

		a.onOptionsItemSelected(Host.menuItem(R.id.menu_share));
		Intent inner = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://example.com/new", inner.getStringExtra(Intent.EXTRA_TEXT));

		a.onOptionsItemSelected(Host.menuItem(R.id.menu_save));
		IntentForResult save = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2, save.requestCode);
		assertEquals(SaveToEvernoteActivity.class.getName(), save.intent.getComponent().getClassName());
		assertEquals("https://example.com/new", save.intent.getStringExtra("link"));
		// For links the save request carries the URL as "link" and the content as HTML with an
		// anchor to it.
		assertTrue(save.intent.getBooleanExtra("isHtml", false));
		assertTrue(save.intent.getStringExtra("content").contains("href=\"https://example.com/new\""));
		close(c);
		Clip edited = clip("Example link");
		assertEquals(link.id, edited.id);
		assertEquals(2, edited.type);
		assertEquals("https://example.com/new", edited.content);
	}

	@Test
	public void sharedTextAndFilesOpenTheNoteEditor() throws Exception {
		// EXTRA_SUBJECT becomes the title of the shared text.
		Intent send = share("just some words").putExtra(Intent.EXTRA_SUBJECT, "Subject");
		ActivityController<ClipperActivity> c = open(send);
		assertTrue(fragment(c.get()) instanceof TextClipperFragment);
		assertEquals("Subject", text(c.get(), R.id.title).getText().toString());
		close(c);
		assertEquals("just some words", clip("Subject").content);

		File src = tmp.newFile("boarding pass.pdf");
		Files.write(src.toPath(), "pdf bytes".getBytes(StandardCharsets.UTF_8));
		File cached = new File(AppAPI.CACHE_PATH, "boarding pass.pdf");
		// A shared file is copied into CACHE_PATH under its own name. Its path is shown, and it is
		// saved as the stream with the file name as the title.
		c = open(share(null).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(src)));
		assertEquals("pdf bytes", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
		assertEquals(cached.getAbsolutePath(), text(c.get(), R.id.stream).getText().toString());
		close(c);
		assertEquals(cached.getAbsolutePath(), clip("boarding pass.pdf").stream);

		// A file from the app's own data folder is not copied or attached, and nothing is saved.
		File own = new File(ctx.getApplicationInfo().dataDir, "secret.pdf");
		own.getParentFile().mkdirs();
		Files.write(own.toPath(), "private".getBytes(StandardCharsets.UTF_8));
		c = open(share(null).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)));
		assertFalse(new File(AppAPI.CACHE_PATH, "secret.pdf").exists());
		assertEquals(View.GONE, c.get().findViewById(R.id.stream).getVisibility());
		close(c);
		assertNull(clip("secret.pdf"));
	}

	@Test
	public void editorShowsBannerOnlyWithoutPremium() {
		for (boolean premium : new boolean[] { false, true }) {
			Prefs.setPremiumAccess(ctx, premium);
			ActivityController<ClipperActivity> c = open(editor(1, 0));
			// The ad container holds one view without premium access and none with it. The premium
			// value is the failure message.
			assertEquals(String.valueOf(premium), premium ? 0 : 1, ((ViewGroup) c.get().findViewById(R.id.ad)).getChildCount());
			close(c);
		}
	}

	private ActivityController<ClipperActivity> open(Intent intent) {
		// setup() takes the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(ClipperActivity.class, intent).setup();
	}

	private static void close(ActivityController<ClipperActivity> c) {
		// Saving happens during these steps, so the tests check the database only after this call.
		c.pause().stop().destroy();
	}

	private Intent editor(int type, long id) {
		// The editor reads the clip type and id from these extras; id 0 means a new clip.
		return new Intent(ctx, ClipperActivity.class).putExtra("clip_type", type).putExtra("clip_id", id);
	}

	private Intent share(String text) {
		// A null text models a share that carries only a file.
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	private static Object fragment(ClipperActivity a) {
		return a.getSupportFragmentManager().findFragmentByTag("fragment");
	}

	private static TextView text(ClipperActivity a, int id) {
		return (TextView) a.findViewById(id);
	}

	private String error(String name) {
		// Looks up a string by its resource name, so the test table can hold names instead of ids.
		return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
	}

	private Clip clip(String title) {
		// Returns null when no clip has this title, which the delete and rejection checks rely on.
		return Clip.getClipBy(ctx, Clip._TITLE, title, false);
	}

	private int count() {
		// Counts every clip row through the content provider; the try block closes the cursor.
		try (Cursor cursor = ctx.getContentResolver().query(Clip.CONTENT_URI, null, null, null, null)) {
			return cursor.getCount();
		}
	}
}
