/*
 * Drives the app's file choosers under Robolectric the way a user would. MainActivity starts
 * OpenFileActivity or FileSaveActivity for a result; the test builds that activity from the
 * recorded intent, taps rows and buttons, and feeds the chooser's result back to the main
 * activity. Helpers read the list rows, the folder label, the storage spinner and the name box,
 * while newFolder and pickCard answer the dialogs and the storage question. The nested SdCard
 * provider serves a cache folder as a removable volume's documents, so the storage access
 * framework path runs against real files. The started field carries the launch request through to
 * receiveResult.
 */
package jp.garbetia.halnablue.halnamind;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 16: the file choosers, started with the intents the app builds (map list "Open" row, the
 * map menu's save-as), acted on as the user acts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileChooserTest {
	/** The texts the chooser's list shows, folders with a trailing "/". */
	private static List<String> shown(Activity chooser) {
		ListView list = chooser.findViewById(android.R.id.list);
		List<String> names = new ArrayList<>();
		// The adapter is null until the list is filled, which gives an empty list. Each row is
		// inflated fresh through getView so its text can be read.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.filelistItem_text);
			names.add(row.getText().toString());
		}
		return names;
	}

	private static void tap(Activity chooser, String text) {
		ListView list = chooser.findViewById(android.R.id.list);
		// indexOf needs the exact shown text, so folders must be given with their trailing slash,
		// as in "Work/".
		int position = shown(chooser).indexOf(text);
		// The message carries the whole list, so a failed lookup shows what was there.
		assertTrue(text + " in " + shown(chooser), position >= 0);
		// The position doubles as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static void click(Activity chooser, int id) {
		chooser.findViewById(id).performClick();
		// Idling the main looper runs the work the click posted, such as list refreshes and
		// dialogs, before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String folderShown(Activity chooser) {
		return ((TextView) chooser.findViewById(R.id.filelist_text_dir)).getText().toString();
	}

	private static String storageShown(Activity chooser) {
		return ((Spinner) chooser.findViewById(R.id.spinner_storages)).getSelectedItem().toString();
	}

	private static EditText nameBox(Activity chooser) {
		// The name box is found as the first child of layoutFilename, not by an id of its own.
		return (EditText) ((ViewGroup) chooser.findViewById(R.id.layoutFilename)).getChildAt(0);
	}

	/** Types a name into the new-folder question and answers OK; returns the dialog shown after. */
	private static AlertDialog newFolder(Activity chooser, String name) {
		click(chooser, R.id.filelist_buttonMakeDirectory);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(question).getView()).setText(name);
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
		// If OK showed no new dialog, the latest one is still the question, which gives null: the
		// name was accepted or ignored. Any other dialog is the refusal.
		return after == question ? null : after;
	}

	/** The chooser start the app asked for last. */
	private ShadowActivity.IntentForResult started;

	/** Opens the tutorial from the history list, then the map menu's save-as chooser. */
	private ActivityController<FileSaveActivity> saveAs(Activity main) throws Exception {
		return fromMapMenu(main, R.id.saveas);
	}

	/** Opens the tutorial from the history list, then the chooser that the map menu's item starts. */
	private ActivityController<FileSaveActivity> fromMapMenu(Activity main, int item) throws Exception {
		ListView history = main.findViewById(R.id.sortableListView);
		// performItemClick on a freshly inflated row fires the list's click listener as a tap
		// would.
		history.performItemClick(history.getAdapter().getView(0, null, history), 0, 0);
		Launch.settle();
		shadowOf(main).clickMenuItem(item);
		// Robolectric records started activities instead of running them. The recorded request is
		// kept in started so its result can be delivered back later.
		started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FileSaveActivity.class.getName(), started.intent.getComponent().getClassName());
		// setup() takes the chooser through create, start and resume with the app's own intent.
		return Robolectric.buildActivity(FileSaveActivity.class, started.intent).setup();
	}

	@Test
	public void openRowBrowsesFoldersAndOpensTheChosenMap() throws Exception {
		Activity main = Launch.launch(null);
		// Besides Tutorial.hol, the default folder gets a subfolder, a backup copy, a non-.hol
		// file and a hidden folder, so the chooser's filters can be checked.
		File folder = new File(new AppSettings(main).getDefaultFolder());
		File work = new File(folder, "Work");
		assertTrue(work.mkdir());
		Files.copy(new File(folder, "Tutorial.hol").toPath(), new File(work, "Plan.hol").toPath());
		Files.copy(new File(folder, "Tutorial.hol").toPath(), new File(work, "Plan.hol.backup").toPath());
		Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes());
		assertTrue(new File(folder, ".trash").mkdir());

		main.findViewById(R.id.mapselect_layoutOpen).performClick();
		started = shadowOf(main).getNextStartedActivityForResult();
		OpenFileActivity chooser = Robolectric.buildActivity(OpenFileActivity.class, started.intent).setup().get();
		assertEquals(folder.getPath() + "/", folderShown(chooser));
		// Only folders and .hol files are listed, folders first. notes.txt and .trash never show,
		// and backups stay hidden until the checkbox is ticked.
		assertEquals(Arrays.asList("Work/", "Tutorial.hol"), shown(chooser));

		tap(chooser, "Work/");
		assertEquals(work.getPath() + "/", folderShown(chooser));
		assertEquals(Arrays.asList("Plan.hol"), shown(chooser));
		// Ticking the backup checkbox adds Plan.hol.backup after Plan.hol.
		click(chooser, R.id.checkBoxIncludeBackupFiles);
		assertEquals(Arrays.asList("Plan.hol", "Plan.hol.backup"), shown(chooser));

		click(chooser, R.id.filelist_buttonDirup);
		assertEquals(folder.getPath() + "/", folderShown(chooser));
		// Home goes to the default folder's parent, where the default folder itself shows as
		// "MindMaps/".
		click(chooser, R.id.filelist_buttonHome);
		assertEquals(folder.getParent() + "/", folderShown(chooser));
		assertTrue(shown(chooser).contains("MindMaps/"));

		tap(chooser, "MindMaps/");
		tap(chooser, "Work/");
		// Tapping a .hol file finishes the chooser at once with its result.
		tap(chooser, "Plan.hol");
		assertTrue(chooser.isFinishing());
		// The result is handed back by hand, since Robolectric does not deliver it. The main
		// activity then opens the map, takes "Plan" as its title and records the path in the
		// history.
		shadowOf(main).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Launch.settle();
		assertEquals("Plan", main.getTitle().toString());
		assertNotNull(new HistoryDatabase(main).findEntryByPath(new File(work, "Plan.hol").getPath()));
	}

	@Test
	public void newFolderIgnoresAnEmptyNameAndRefusesAnExistingOne() throws Exception {
		Activity main = Launch.launch(null);
		File folder = new File(new AppSettings(main).getDefaultFolder());
		FileSaveActivity chooser = saveAs(main).get();
		// The list and the folder's contents are snapshotted to prove that an empty name changes
		// neither.
		List<String> before = shown(chooser);
		String[] onDisk = folder.list();

		// An empty name brings no further dialog and creates nothing.
		assertNull(newFolder(chooser, ""));
		assertEquals(before, shown(chooser));
		assertArrayEquals(onDisk, folder.list());

		assertNull(newFolder(chooser, "Drafts"));
		// The new folder appears at the top of the refreshed list and exists on disk.
		assertEquals("Drafts/", shown(chooser).get(0));
		assertTrue(new File(folder, "Drafts").isDirectory());

		// A second try with the same name returns the refusal dialog, and the list is one entry
		// longer than before, not two.
		AlertDialog refused = newFolder(chooser, "Drafts");
		assertEquals("Drafts already exists.", shadowOf(refused).getMessage().toString());
		assertEquals(before.size() + 1, shown(chooser).size());
	}

	@Test
	public void fileNameBoxEnablesOkOnlyForAValidNameAndSavesUnderIt() throws Exception {
		Activity main = Launch.launch(null);
		File folder = new File(new AppSettings(main).getDefaultFolder());
		FileSaveActivity chooser = saveAs(main).get();
		EditText box = nameBox(chooser);
		// A name containing a slash and an empty name both keep OK disabled.
		box.setText("a/b");
		assertFalse(chooser.findViewById(R.id.filelist_buttonOk).isEnabled());
		box.setText("");
		assertFalse(chooser.findViewById(R.id.filelist_buttonOk).isEnabled());

		// Tapping a file puts its name in the box; OK then asks before overwriting, and No stays.
		tap(chooser, "Tutorial.hol");
		assertEquals("Tutorial.hol", box.getText().toString());
		assertTrue(chooser.findViewById(R.id.filelist_buttonOk).isEnabled());
		click(chooser, R.id.filelist_buttonOk);
		AlertDialog overwrite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tutorial.hol already exists.", shadowOf(overwrite).getMessage().toString());
		overwrite.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(chooser.isFinishing());

		// A name without an extension is accepted: the result gets .hol appended, and the folder
		// comes back as a separate extra.
		box.setText("Copy");
		assertTrue(chooser.findViewById(R.id.filelist_buttonOk).isEnabled());
		click(chooser, R.id.filelist_buttonOk);
		assertTrue(chooser.isFinishing());
		Intent result = shadowOf(chooser).getResultIntent();
		assertEquals(folder.getPath(), result.getStringExtra("directory"));
		assertEquals("Copy.hol", result.getStringExtra("filename"));
		shadowOf(main).receiveResult(started.intent, shadowOf(chooser).getResultCode(), result);
		Launch.settle();
		// The main activity writes the map under the chosen name and takes that name as its title.
		assertTrue(new File(folder, "Copy.hol").isFile());
		assertEquals("Copy", main.getTitle().toString());
	}

	@Test
	public void folderAndNameAreKeptAcrossRotation() throws Exception {
		Activity main = Launch.launch(null);
		File work = new File(new AppSettings(main).getDefaultFolder(), "Work");
		assertTrue(work.mkdir());
		ActivityController<FileSaveActivity> controller = saveAs(main);
		tap(controller.get(), "Work/");
		nameBox(controller.get()).setText("Draft");
		// recreate() runs the save-and-restore cycle of a configuration change, so the folder and
		// the typed name must come back from saved state.
		controller.recreate();
		assertEquals(work.getPath() + "/", folderShown(controller.get()));
		assertEquals("Draft", nameBox(controller.get()).getText().toString());

		// The export chooser offers the map's name; a typed name stays over it after a turn.
		shadowOf(main).clickMenuItem(R.id.export);
		// The export chooser is built from the next recorded request, and started is not updated
		// here.
		controller = Robolectric.buildActivity(FileSaveActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		assertEquals("Tutorial", nameBox(controller.get()).getText().toString());
		nameBox(controller.get()).setText("Mine");
		controller.recreate();
		assertEquals("Mine", nameBox(controller.get()).getText().toString());
	}

	/** The SD card as the storage access framework serves it: documents of a folder on disk. */
	public static class SdCard extends ContentProvider {
		/**
		 * The authority of external storage documents; the tree URIs built by allowed() point to
		 * it.
		 */
		static final String AUTHORITY = "com.android.externalstorage.documents";
		/**
		 * Document ids are this volume name, a colon and the path below root.
		 */
		static final String VOLUME = "ABCD-1234";
		/**
		 * Static because Robolectric creates the provider instance itself; insert sets the field
		 * before any query.
		 */
		static File root;

		private static File file(String id) {
			// Skips the volume name and the colon, so "ABCD-1234:Maps/card.hol" maps to
			// root/Maps/card.hol.
			return new File(root, id.substring(VOLUME.length() + 1));
		}

		private static String id(File f) {
			// relativize gives the path below root, so root/Maps/card.hol becomes
			// "ABCD-1234:Maps/card.hol".
			return VOLUME + ":" + root.toPath().relativize(f.toPath());
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			File target = file(DocumentsContract.getDocumentId(uri));
			// A children query lists the folder's contents. Any other query describes the document
			// itself, or returns nothing once the document no longer exists on disk.
			File[] files = uri.getLastPathSegment().equals("children") ? target.listFiles()
					: target.exists() ? new File[] {target} : new File[0];
			MatrixCursor cursor = new MatrixCursor(projection);
			for (File f : files) {
				// Every document is flagged as allowing creation and writing. Folders get the
				// directory MIME type, and files get a generic binary type.
				cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
						.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
						.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE);
			}
			return cursor;
		}

		/** Creates a folder, or a file when the type is not a folder's. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The parent arrives as a tree-based document URI, and the new document's URI is built
			// on the same tree.
			Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
			File created = new File(file(DocumentsContract.getDocumentId(parent)), extras.getString(Document.COLUMN_DISPLAY_NAME));
			Bundle out = new Bundle();
			// A bundle without a URI reports failure, for example when mkdir finds the folder
			// already there.
			if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? created.mkdir() : createFile(created)) {
				out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(parent, id(created)));
			}
			return out;
		}

		private static boolean createFile(File file) {
			try {
				// createNewFile returns false when the file already exists, giving the same empty
				// answer as a failed folder.
				return file.createNewFile();
			} catch (IOException e) {
				return false;
			}
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the real file in the requested mode, so reads and writes go straight to disk
			// under root.
			return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

		/** Puts the card in: a removable volume holding {@code card}, its documents served by this provider. */
		static void insert(Activity activity, File card) {
			// root must be set before the provider answers anything.
			root = card;
			ShadowEnvironment.setExternalStorageRemovable(activity.getExternalFilesDirs(null)[0], true);
			// Adds a mounted, removable, non-primary volume labelled "SD card" at card; the
			// chooser lists it as its second storage.
			shadowOf(activity.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
					VOLUME, card, "SD card", UserHandle.CURRENT, "mounted").setIsRemovable(true).setIsPrimary(false).build());
			ProviderInfo info = new ProviderInfo();
			info.authority = AUTHORITY;
			// Registers the provider under AUTHORITY so content resolver calls reach it.
			Robolectric.buildContentProvider(SdCard.class).create(info);
			ResolveInfo resolve = new ResolveInfo();
			resolve.providerInfo = info;
			// Lists the provider as answering the documents provider intent.
			shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), resolve);
		}

		/** What the system hands back when the user allows access to the whole card. */
		static Intent allowed() {
			// The tree URI of the volume's top folder, with read, write and persistable grants.
			return new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":"))
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
							| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		}
	}

	/** A card with Maps/card.hol, Maps/notes.txt and Maps/Old/, put in before the app's chooser starts. */
	private OpenFileActivity openWithCard(Activity main) throws Exception {
		File card = new File(main.getCacheDir(), "card");
		// mkdirs creates Maps and Maps/Old in one call.
		assertTrue(new File(card, "Maps/Old").mkdirs());
		Files.copy(new File(new AppSettings(main).getDefaultFolder(), "Tutorial.hol").toPath(), new File(card, "Maps/card.hol").toPath());
		Files.write(new File(card, "Maps/notes.txt").toPath(), "x".getBytes());
		SdCard.insert(main, card);
		// The card is in place before the chooser starts, so the chooser finds two storages when
		// it is created.
		main.findViewById(R.id.mapselect_layoutOpen).performClick();
		started = shadowOf(main).getNextStartedActivityForResult();
		return Robolectric.buildActivity(OpenFileActivity.class, started.intent).setup().get();
	}

	/** Picks "SD card" in the storage spinner; returns the access request the app then starts, if any. */
	private static ShadowActivity.IntentForResult pickCard(Activity chooser) {
		((Spinner) chooser.findViewById(R.id.spinner_storages)).setSelection(1);
		// Idling runs the work the selection posted, which may start the access request.
		shadowOf(Looper.getMainLooper()).idle();
		// peek leaves the request queued, so a started activity that is not the access request is
		// not consumed here.
		ShadowActivity.IntentForResult request = shadowOf(chooser).peekNextStartedActivityForResult();
		// Null means no access request was started, so the card was opened without asking.
		if (request == null || request.requestCode != 3001) return null;
		return shadowOf(chooser).getNextStartedActivityForResult();
	}

	private static RoboMenu menu(Activity chooser) {
		RoboMenu menu = new RoboMenu(chooser);
		// Both callbacks run so the items reflect the chooser's current state, such as whether a
		// grant exists to revoke.
		chooser.onCreateOptionsMenu(menu);
		chooser.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void sdCardIsOpenedThroughTheStorageAccessFramework() throws Exception {
		Activity main = Launch.launch(null);
		main.findViewById(R.id.mapselect_layoutOpen).performClick();
		Activity withoutCard = Robolectric.buildActivity(OpenFileActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		// Without a card, the spinner offers internal storage only.
		assertEquals(1, ((Spinner) withoutCard.findViewById(R.id.spinner_storages)).getCount());

		OpenFileActivity chooser = openWithCard(main);
		Spinner storages = chooser.findViewById(R.id.spinner_storages);
		assertEquals(Arrays.asList("Internal storage", "SD card"),
				Arrays.asList(storages.getItemAtPosition(0).toString(), storages.getItemAtPosition(1).toString()));
		ShadowActivity.IntentForResult request = pickCard(chooser);
		// The app asks for the card through the system's open-document-tree request; the test
		// answers with allowed().
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
		shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_OK, SdCard.allowed());
		assertEquals("SD card", storageShown(chooser));
		// At the card's top the folder label is the bare document id, and Up is disabled.
		assertEquals("ABCD-1234:", folderShown(chooser));
		assertEquals(Arrays.asList("Maps/"), shown(chooser));
		assertFalse(chooser.findViewById(R.id.filelist_buttonDirup).isEnabled());

		tap(chooser, "Maps/");
		assertEquals("ABCD-1234:Maps", folderShown(chooser));
		assertEquals(Arrays.asList("Old/", "card.hol"), shown(chooser));
		click(chooser, R.id.filelist_buttonDirup);
		assertEquals(Arrays.asList("Maps/"), shown(chooser));
		tap(chooser, "Maps/");
		tap(chooser, "card.hol");
		assertTrue(chooser.isFinishing());
		// A card file comes back as a document URI string in the filename extra, not as a path.
		assertEquals(DocumentsContract.buildDocumentUriUsingTree(SdCard.allowed().getData(), "ABCD-1234:Maps/card.hol").toString(),
				shadowOf(chooser).getResultIntent().getStringExtra("filename"));
	}

	@Test
	public void sdCardRefusedOrRevokedFallsBackToInternalStorage() throws Exception {
		Activity main = Launch.launch(null);
		String folder = new AppSettings(main).getDefaultFolder();
		OpenFileActivity chooser = openWithCard(main);
		ShadowActivity.IntentForResult request = pickCard(chooser);
		// Cancelling returns to internal storage at the default folder and persists no grant.
		shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Internal storage", storageShown(chooser));
		assertEquals(folder + "/", folderShown(chooser));
		assertTrue(main.getContentResolver().getPersistedUriPermissions().isEmpty());

		// Asked again next time; allowed now.
		request = pickCard(chooser);
		assertNotNull(request);
		shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_OK, SdCard.allowed());
		assertEquals(Arrays.asList("Maps/"), shown(chooser));
		// Allowing takes a persistable grant, which the content resolver now lists.
		assertEquals(1, main.getContentResolver().getPersistedUriPermissions().size());

		RoboMenu menu = menu(chooser);
		assertTrue(menu.findItem(R.id.revoke_permission).isVisible());
		assertTrue(menu.findItem(R.id.revoke_permission).isEnabled());
		// Revoking releases the grant and switches to internal storage. The menu item then turns
		// disabled, and picking the card asks again.
		chooser.onOptionsItemSelected(menu.findItem(R.id.revoke_permission));
		assertTrue(main.getContentResolver().getPersistedUriPermissions().isEmpty());
		assertEquals("Internal storage", storageShown(chooser));
		assertEquals(folder + "/", folderShown(chooser));
		assertFalse(menu(chooser).findItem(R.id.revoke_permission).isEnabled());
		assertNotNull(pickCard(chooser));
	}

	@Test
	public void sdCardNewFolderAndRotation() throws Exception {
		Activity main = Launch.launch(null);
		OpenFileActivity first = openWithCard(main);
		// Granting the card in the open chooser persists access for the save-as chooser that
		// follows.
		shadowOf(first).receiveResult(pickCard(first).intent, Activity.RESULT_OK, SdCard.allowed());

		// The save-as chooser finds the card's grant kept: no new question.
		ActivityController<FileSaveActivity> controller = saveAs(main);
		FileSaveActivity chooser = controller.get();
		// No access request this time: the save-as chooser opens on the card straight away.
		assertNull(pickCard(chooser));
		assertEquals("SD card", storageShown(chooser));
		tap(chooser, "Maps/");
		assertNull(newFolder(chooser, ""));
		assertNull(newFolder(chooser, "New"));
		assertTrue(new File(SdCard.root, "Maps/New").isDirectory());
		// Unlike the open chooser, the save chooser also lists notes.txt, and the new folder comes
		// before Old/.
		assertEquals(Arrays.asList("New/", "Old/", "card.hol", "notes.txt"), shown(chooser));
		AlertDialog refused = newFolder(chooser, "Old");
		assertEquals("Old already exists.", shadowOf(refused).getMessage().toString());

		nameBox(chooser).setText("Draft");
		// Recreation must restore the card storage, the folder's document id and the typed name;
		// the list is read again from the provider.
		controller.recreate();
		chooser = controller.get();
		assertEquals("SD card", storageShown(chooser));
		assertEquals("ABCD-1234:Maps", folderShown(chooser));
		assertEquals(Arrays.asList("New/", "Old/", "card.hol", "notes.txt"), shown(chooser));
		assertEquals("Draft", nameBox(chooser).getText().toString());
	}

	@Test
	public void anImageForACardFolderGoneMeanwhileGivesAMessage() throws Exception {
		Activity main = Launch.launch(null);
		OpenFileActivity first = openWithCard(main);
		shadowOf(first).receiveResult(pickCard(first).intent, Activity.RESULT_OK, SdCard.allowed());
		// fromMapMenu with the image item opens the image chooser, and started keeps its request
		// for the result delivered below.
		FileSaveActivity chooser = fromMapMenu(main, R.id.image).get();
		assertNull(pickCard(chooser));
		tap(chooser, "Maps/");
		tap(chooser, "Old/");
		nameBox(chooser).setText("Picture");
		click(chooser, R.id.filelist_buttonOk);
		Intent result = shadowOf(chooser).getResultIntent();
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
		// settleUntil keeps running posted work until a toast has appeared.
		Launch.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(SdCard.root, "Maps/Old/Picture.png").length() > 0);

		ShadowToast.reset();
		// Deleting the image and then its folder leaves the kept result pointing at a folder that
		// no longer exists.
		assertTrue(new File(SdCard.root, "Maps/Old/Picture.png").delete() && new File(SdCard.root, "Maps/Old").delete());
		shadowOf(main).clickMenuItem(R.id.image);
		// The earlier result is delivered again for a new image request, so the save targets the
		// removed Old folder.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
		Launch.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("The image could not be saved.", ShadowToast.getTextOfLatestToast());
	}
}
