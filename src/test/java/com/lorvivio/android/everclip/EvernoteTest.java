/*
 * Drives the save-to-Evernote flow under Robolectric and checks the JSON files it writes into the
 * evernote folder under the app's files dir. The first test goes from the clip editor's save menu
 * to SaveToEvernoteActivity, answers the OAuth request and inspects the stored note, its ENML
 * content and its file resource. The second starts with premium access and notebooks already
 * present, picks a notebook, clears the title and adds tags, then points the store at a plain file
 * to see a save fail. Both tests read the single stored note through note().
 */
package com.lorvivio.android.everclip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.evernote.client.android.EvernoteOAuthActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorvivio.android.everclip.provider.Clip;
import com.lorvivio.android.everclip.ui.ClipperActivity;
import com.lorvivio.android.everclip.ui.SaveToEvernoteActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** Save to Evernote from the note editor into the local note store. */
@RunWith(RobolectricTestRunner.class)
public class EvernoteTest {

	/**
	 * Gives each test a fresh folder for the attached PDF and for the plain file used as a broken
	 * store path.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Application app;
	/**
	 * The store location the assertions read, files dir plus evernote; it holds only while the
	 * evernote.store.dir property is unset.
	 */
	File store;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		store = new File(app.getFilesDir(), "evernote");
	}

	@After
	public void tearDown() {
		// Without this, the property set in the failure case would stay set in the JVM and send
		// later tests' saves to a plain file.
		System.clearProperty("evernote.store.dir");
	}

	@Test
	public void noteClipWithFileIsSavedAfterSignIn() throws Exception {
		// These bytes are both the attachment's content and the input to the MD5 hash that the
		// note must reference.
		byte[] bytes = "%PDF-1.4 trip".getBytes("UTF-8");
		File pdf = tmp.newFile("trip.pdf");
		Files.write(pdf.toPath(), bytes);
		// Type 1 clip whose body has a starred word and whose file is the PDF; its id is then
		// looked up by title to open it in the editor.
		AppVar.getSharedDbManager(app).insertClip(1, "Trip", "Some *text*", pdf.getPath());
		Intent open = new Intent(app, ClipperActivity.class).putExtra("clip_type", 1)
				.putExtra("clip_id", Clip.getClipBy(app, Clip._TITLE, "Trip", false).id);
		ClipperActivity clipper = Robolectric.buildActivity(ClipperActivity.class, open).setup().get();
		// Saving from the editor must start the next screen for a result with request code 2.
		clipper.onOptionsItemSelected(Host.menuItem(R.id.menu_save));
		IntentForResult save = shadowOf(clipper).getNextStartedActivityForResult();
		assertEquals(2, save.requestCode);

		// Built from the intent the editor sent, so it carries the clip's title, text and file.
		SaveToEvernoteActivity a = Robolectric.buildActivity(SaveToEvernoteActivity.class, save.intent).setup().get();
		IntentForResult auth = shadowOf(a).getNextStartedActivityForResult();
		// With no sign-in yet, setup at once starts the OAuth screen for a result, and the save
		// controls stay disabled until it returns.
		assertEquals(14390, auth.requestCode);
		assertEquals(EvernoteOAuthActivity.class.getName(), auth.intent.getComponent().getClassName());
		Button button = (Button) a.findViewById(R.id.save_button);
		assertFalse(button.isEnabled());
		assertFalse(a.findViewById(R.id.notebooks).isEnabled());
		assertFalse(a.findViewById(R.id.tags).isEnabled());
		// The OAuth activity is set up on the same intent before the OK result is delivered; only
		// after that result is the save button enabled.
		Robolectric.buildActivity(EvernoteOAuthActivity.class, auth.intent).setup();
		shadowOf(a).receiveResult(auth.intent, Activity.RESULT_OK, null);
		assertTrue(button.isEnabled());
		button.performClick();
		// Saving completes asynchronously, so the test idles the looper until the activity
		// finishes.
		Host.until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

		JsonObject note = note();
		// Lower-case hex MD5 left-padded to 32 digits, so a digest starting with byte 0x0a keeps
		// its leading zero; the same string must appear in the note and name the resource file.
		String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		String content = note.get("content").getAsString();
		assertEquals("Trip", note.get("title").getAsString());
		// The body's *text* must become <em>text</em> inside en-note, and the attachment must
		// appear as an en-media element carrying the same hash.
		assertTrue(content, content.matches("(?s).*<en-note>.*<em>text</em>.*<en-media [^>]*hash=\"" + hash + "\".*</en-note>"));
		assertEquals(hash, note.getAsJsonArray("resources").get(0).getAsJsonObject().get("hash").getAsString());
		// The resource file, named by its hash under resources, must hold exactly the original
		// bytes.
		assertArrayEquals(bytes, Files.readAllBytes(new File(store, "resources/" + hash).toPath()));
		// No link extra was passed, so no source URL may be written.
		assertNull(note.get("sourceURL"));
	}

	@Test
	public void premiumNotebookTagsLinkMissingTitleAndStoreFailure() throws Exception {
		// Set up before the save screen; this case then expects the save screen to start no
		// sign-in request.
		Robolectric.buildActivity(EvernoteOAuthActivity.class).setup();
		Prefs.setPremiumAccess(app, true);
		store.mkdirs();
		// The same two notebooks go both into the store's notebooks.json and into the prefs
		// string, as guid,name,default entries joined by semicolons; inbox is the default.
		Files.write(new File(store, "notebooks.json").toPath(), ("[{\"guid\":\"inbox\",\"name\":\"Inbox\",\"defaultNotebook\":true},"
				+ "{\"guid\":\"travel\",\"name\":\"Travel 2027\"}]").getBytes("UTF-8"));
		Prefs.setEvernoteNotebooks(app, "inbox,Inbox,true;travel,Travel 2027,false");
		// The content mixes an already escaped ampersand with a bare one, so the note must escape
		// only the bare one.
		Intent intent = new Intent(app, SaveToEvernoteActivity.class).putExtra("content", "<em>Fish &amp; chips</em> & peas")
				.putExtra("link", "http://example.com/a");
		SaveToEvernoteActivity a = Robolectric.buildActivity(SaveToEvernoteActivity.class, intent).setup().get();
		Spinner notebooks = (Spinner) a.findViewById(R.id.notebooks);
		// The default notebook is preselected at position 0; choosing 1 must store the travel
		// guid.
		assertEquals(0, notebooks.getSelectedItemPosition());
		notebooks.setSelection(1);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		TextView title = (TextView) a.findViewById(R.id.note_text);
		// With no title extra the field shows three dots, and a blank title typed later still
		// saves as three dots.
		assertEquals("...", title.getText().toString());
		assertTrue(notebooks.isEnabled());
		title.setText(" ");
		((TextView) a.findViewById(R.id.tags)).setText("work, home");
		a.findViewById(R.id.save_button).performClick();
		Host.until(a::isFinishing);
		JsonObject note = note();
		assertEquals("...", note.get("title").getAsString());
		assertEquals("travel", note.get("notebookGuid").getAsString());
		assertTrue(note.get("content").getAsString().contains("<em>Fish &amp; chips</em> &amp; peas"));
		assertEquals("http://example.com/a", note.get("sourceURL").getAsString());
		assertEquals(2, note.getAsJsonArray("tagGuids").size());
		String tags = new String(Files.readAllBytes(new File(store, "tags.json").toPath()), "UTF-8");
		assertTrue(tags, tags.contains("\"work\"") && tags.contains("\"home\""));

		// An existing plain file as the store directory makes writing the note fail.
		System.setProperty("evernote.store.dir", tmp.newFile("not_a_folder").getPath());
		a = Robolectric.buildActivity(SaveToEvernoteActivity.class, intent).setup().get();
		a.findViewById(R.id.save_button).performClick();
		String error = app.getString(R.string.err_creating_note);
		// The failure is reported by a toast starting with the create-note error text, and the
		// activity stays open with a cancelled result.
		Host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(error));
		assertFalse(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** The one note in the store. */
	JsonObject note() throws Exception {
		// Fails unless notes.json holds exactly one note.
		JsonArray notes = JsonParser.parseString(new String(Files.readAllBytes(new File(store, "notes.json").toPath()), "UTF-8"))
				.getAsJsonArray();
		assertEquals(1, notes.size());
		return notes.get(0).getAsJsonObject();
	}
}
