/*
 * Runs the mind-map editor screen: it wires an ItemLayout map to a zoom bar, a drag-mode button
 * and an optional banner ad, and handles every file operation for the map. Saves, "save as", image
 * export and FreeMind export all open FileSaveActivity with a request code, and onActivityResult
 * picks the handler by that code. Each handler writes through FileUtils with a callback that
 * updates currentFilePath and lastModifiedTime. Maps are loaded through openFile or loadFile.
 * Lifecycle callbacks save on pause or hide, and on start they schedule a one-shot check that
 * offers a reload when the file's modification time has moved forward. Dialogs answer through the
 * listener interfaces, and their fragment tag tells the answers apart.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MapFragment extends Fragment
implements EditItemDialog.ItemEditListener, StyleEditDialog.StyleEditListener, InputDialogFragment.InputDialogListener, ButtonDialogFragment.ButtonDialogListener {
	/**
	 * Assigned in onCreateView; every method that reads mapLayout needs the view to exist first.
	 */
	private ItemLayout mapLayout; // マップ
	private ImageView dragModeButton; // ドラッグモード指定・表示
	private ZoomBar zoomBar; // ズームバー
	private FrameLayout adContainer; // 広告コンテナ

	/**
	 * Forwards zoom bar events to the map: onStart begins a scale gesture, each change applies the
	 * ratio, and onZoomEnd finishes it like a drag.
	 */
	private ZoomBar.ZoomListener zoomListener = new ZoomBar.ZoomListener() {
		// ズーム終了
		@Override
		public void onZoomEnd() {
			mapLayout.finishDrag();
		}

		// ズーム変更
		@Override
		public void onZoomChanged(float ratio) {
			mapLayout.applyZoom(ratio);
		}

		// ズーム開始
		@Override
		public void onStart() {
			mapLayout.beginScale();
		}
	};

	private AdBannerView adView;
	/**
	 * Set when showAds runs before onCreateView has found adContainer, so onCreateView can show
	 * the banner once the container exists.
	 */
	private boolean adPending = false;

	/**
	 * Fragment tags that tell onYes, onNo and onCancelled which dialog answered.
	 */
	private String reloadTag = "reload";
	private String saveNewMapTag = "saveNewMap";
	private String saveNewMapResultTag = "saveNewMap_result";

	/**
	 * Holds the FreeMind XML from exportMap until onExportResult writes it after the
	 * FileSaveActivity round trip. It is kept in the saved state so it survives recreation.
	 */
	private String freeMindText; // 保存用テキスト
	private String currentFilePath; // 現在ロードしているファイル
	/**
	 * Compared with the file's current modification time in the reload check; a larger file time
	 * means the file changed outside this fragment.
	 */
	private long lastModifiedTime; // 最終更新日時（ない場合は０）
	/**
	 * Non-null only while a reload check is scheduled; cancelReload and the check itself set it
	 * back to null.
	 */
	private Timer reloadTimer;
	private ButtonDialogFragment reloadDialog; // 再読み込み

	/**
	 * Used only on API 10 and below. There onSaveInstanceState saves and sets this flag, so the
	 * next onPause does not write the file a second time.
	 */
	private boolean skipNextSave = false; // 次回の保存をスキップするか


	// アクティビティへの参照
	private MainActivity getMainActivity() {
		FragmentActivity activity = getActivity();
		// Returns null when detached or hosted by another activity, so callers must check before
		// use.
		if (activity == null || !(activity instanceof MainActivity)) return null;
		return (MainActivity) activity;
	}

	// 現在表示中のファイルを読み込み直す
	private void reloadCurrentFile() {
		// No callback is passed, so the outcome of the reload is not reported anywhere.
		if (currentFilePath != null) openFile(currentFilePath, null);
	}

	// 上位のFragmentを表示する
	private void popBackStack() {
		getFragmentManager().popBackStack();
	}

	// 表示中のファイルを「名前を付けて保存」を使って保存する
	private void startSaveAsForBack() {
		Intent intent = new Intent(getActivity(), FileSaveActivity.class);
		intent.putExtra("default_directory",
				new AppSettings(getActivity()).getDefaultFolder());
		intent.putExtra("default_extension", "hol");
		intent.putExtra("title", getString(R.string.dialog_save_title));
		// The result arrives in onSaveAsForBackResult, which leaves the screen after a successful
		// save.
		startActivityForResult(intent, START_SAVE_AS_FOR_BACK);
	}

	// 新規マップを保存
	private void startSaveNewMap() {
		Intent intent = new Intent(getActivity(), FileSaveActivity.class);
		intent.putExtra("default_directory",
				new AppSettings(getActivity()).getDefaultFolder());
		intent.putExtra("default_extension", "hol");
		intent.putExtra("title", getString(R.string.dialog_save_title));
		// The result is handled in onSaveNewMapResult.
		startActivityForResult(intent, START_SAVE_NEW_MAP);
	}

	// 新規マップ保存の結果ダイアログがキャンセルされたときに呼び出される
	private void popBackIfIdle() {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		// Pops only when the host is a PausableActivity with no storage access request pending;
		// any other host leaves the screen as it is.
		if (activity instanceof PausableActivity) {
			if (!((PausableActivity) activity).isStorageAccessRequestPending())
				getFragmentManager().popBackStack();
		}
	}

	// 新規マップを再度保存するか確認する
	private void retrySaveNewMap() {
		startSaveNewMap();
	}

	// マップを送信
	private void sendMap() {
		MainActivity activity = getMainActivity();
		if (activity == null) return;
		if (currentFilePath != null) {
			saveFile(false);
			// The current file is saved before its path is handed to MainActivity.onFileChosen.
			activity.onFileChosen(currentFilePath);
		} else {
			// まだファイルに保存されていない
			Resources res = getResources();
			ButtonDialogFragment dialog =
					ButtonDialogFragment.newInstance(res.getString(R.string.map_dialogsendnotsaved_title), res.getString(R.string.map_dialogsendnotsaved_message), 1);
			dialog.setRegenerateAllowed(true);
			dialog.show(getFragmentManager(), null);
		}
	}

	// ドラッグモード表示を更新
	private void updateDragModeIcon() {
		// Mode 0 shows the move icon; any other value shows the add icon.
		if (mapLayout.dragMode == 0)
			dragModeButton.setImageResource(R.drawable.drag_move);
		else
			dragModeButton.setImageResource(R.drawable.drag_add);
	}

	// アプリ名のところにファイル名を表示
	private void updateTitle() {
		if (currentFilePath != null) {
			String file = FileUtils.getBaseName(FileUtils.getFileName(currentFilePath));
			getActivity().setTitle(file);
		} else getActivity().setTitle("");
	}

	// ドラッグモードを切り替える
	private void toggleDragMode() {
		// Only modes 0 and 1 are toggled; any other value is left unchanged.
		switch (mapLayout.dragMode) {
		case 0: // MOVE ⇒ ADD
			setDragMode(1);
			break;
		case 1: // ADD ⇒ MOVE
			setDragMode(0);
			break;
		}
	}

	/**
	 * Request codes for FileSaveActivity launches; onActivityResult chooses the handler by them,
	 * so each code must stay distinct.
	 */
	private final static int START_SAVE_AS = 1;
	private final static int START_SAVE_AS_FOR_BACK = 2;
	private final static int START_EXPORT = 3;
	private final static int START_SAVE_NEW_MAP = 0;
	private final static int START_SAVE_IMAGE = 4;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case START_SAVE_NEW_MAP:
			onSaveNewMapResult(resultCode, data); break;
		case START_SAVE_AS:
			onSaveAsResult(resultCode, data); break;
		case START_SAVE_AS_FOR_BACK:
			onSaveAsForBackResult(resultCode, data); break;
		case START_EXPORT:
			onExportResult(resultCode, data); break;
		case START_SAVE_IMAGE:
			onSaveImageResult(resultCode, data); break;
		}
	}

	// マップをFreeMind形式で保存する
	private void onExportResult(int resultCode, Intent data) {
		// When the picker is cancelled, nothing is written and freeMindText is left as it was.
		if (resultCode == FragmentActivity.RESULT_OK) {
			String directory = data.getStringExtra("directory");
			String filename = data.getStringExtra("filename");
			FileUtils.InfoCallback callback = new FileUtils.InfoCallback() {
				@Override
				public void onInfo(FileUtils.FileInfo info) {
					// Cleared whether the write succeeded or failed, so the next export rebuilds
					// the XML from the current map.
					freeMindText = null;
					if (info != null) {
						Toast.makeText(getActivity(), R.string.map_toast_export_succeeded, Toast.LENGTH_SHORT).show();
					} else {
						Resources res = getResources();
						ButtonDialogFragment dialog =
								ButtonDialogFragment.newInstance(res.getString(R.string.map_export_title), res.getString(R.string.map_export_error), 1);
						dialog.setListener(null);
						dialog.setRegenerateAllowed(true);
						dialog.show(getFragmentManager(), null);
					}
				}
			};
			new FileUtils(getActivity()).writeText(directory, filename, freeMindText, "UTF-8", callback);
		}
	}

	// 名前を付けて保存する（別名で保存）
	private void onSaveAsResult(int resultCode, Intent data) {
		// 別名で保存する
		if (resultCode == FragmentActivity.RESULT_OK) {
			String directory = data.getStringExtra("directory");
			String filename = data.getStringExtra("filename");
			FileUtils.InfoCallback callback = new FileUtils.InfoCallback() {
				@Override
				public void onInfo(FileUtils.FileInfo info) {
					if (info != null) {
						Toast.makeText(getActivity(), R.string.map_save_message, Toast.LENGTH_SHORT).show();
						// Switches the fragment to the newly written file, so later overwrites and
						// the reload check use this path and its time.
						currentFilePath = info.path;
						lastModifiedTime = info.lastModified;
						rememberRecentFile();
						updateTitle();
					} else {
						Toast.makeText(getActivity(), R.string.map_save_error, Toast.LENGTH_SHORT).show();
					}
				}
			};
			// Writes the serialized map, not FreeMind text; the same helper serves the new-map and
			// back-button paths.
			saveFileWithEncoding(directory, filename, callback);
		}
	}

	// 「戻る」ボタンからの「名前を付けて保存」
	private void onSaveAsForBackResult(int resultCode, Intent data) {
		// If the picker is cancelled, the screen stays open.
		if (resultCode == FragmentActivity.RESULT_OK) {
			String directory = data.getStringExtra("directory");
			String filename = data.getStringExtra("filename");
			FileUtils.InfoCallback callback = new FileUtils.InfoCallback() {
				@Override
				public void onInfo(FileUtils.FileInfo info) {
					if (info != null) {
						Toast.makeText(getActivity(), R.string.map_save_message, Toast.LENGTH_SHORT).show();
						currentFilePath = info.path;
						// After a successful save the path is added to the history and the screen
						// is popped. A failure only shows a toast, and the screen stays.
						rememberRecentFile();
						popBackStack();
					} else {
						Toast.makeText(getActivity(), R.string.map_save_error, Toast.LENGTH_SHORT).show();
					}
				}
			};
			saveFileWithEncoding(directory, filename, callback);
		}
	}

	// イメージを保存
	private void onSaveImageResult(int resultCode, Intent data) {
		if (resultCode == FragmentActivity.RESULT_OK) {
			String directory = data.getStringExtra("directory");
			String filename = data.getStringExtra("filename");
			FileUtils.OutputStreamCallback callback = new FileUtils.OutputStreamCallback() {
				@Override
				public void onStream(OutputStream stream) {
					// The image is rendered from a fresh MapView loaded with the serialized state,
					// not from the on-screen layout.
					String text = mapLayout.serializeState();
					MapView mapView = new MapView(getActivity());
					if (mapView.loadItems(text)) {
						Bitmap bitmap = mapView.renderToBitmap();
						// Compressing and closing run on a background thread in ImageSaveTask; its
						// progress bar and toast run on the UI thread.
						new ImageSaveTask().execute(stream, bitmap);
					} else {
						Toast.makeText(getActivity(), R.string.map_toast_imagesave_error, Toast.LENGTH_LONG).show();
					}
				}
			};
			new FileUtils(getActivity()).openOutputStream(directory, filename, callback);
		}
	}

	// 新規作成
	private void onSaveNewMapResult(int resultCode, Intent data) {
		// A failed write and a cancelled picker both show a result dialog tagged
		// saveNewMapResultTag. Its yes button reopens the picker through retrySaveNewMap, and
		// cancelling it may pop the screen through popBackIfIdle.
		if (resultCode == FragmentActivity.RESULT_OK) {
			String directory = data.getStringExtra("directory");
			String filename = data.getStringExtra("filename");
			FileUtils.InfoCallback callback = new FileUtils.InfoCallback() {
				@Override
				public void onInfo(FileUtils.FileInfo info) {
					if (info != null) {
						currentFilePath = info.path;
						lastModifiedTime = info.lastModified;
						rememberRecentFile();
					} else {
						ButtonDialogFragment dialog =
								ButtonDialogFragment.newInstance(getResources().getString(R.string.map_savenewmap_title),
										getResources().getString(R.string.map_savenewmap_errmessage),
										2);
						dialog.setTargetFragment(MapFragment.this, 0);
						dialog.show(getFragmentManager(), saveNewMapResultTag);
					}
					// Runs on both outcomes, so after a failure the title shows whatever path was
					// current before.
					updateTitle();
				}
			};
			saveFileWithEncoding(directory, filename, callback);
		} else {
			ButtonDialogFragment dialog =
					ButtonDialogFragment.newInstance(getResources().getString(R.string.map_savenewmap_title),
							getResources().getString(R.string.map_savenewmap_nosaved),
							2);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), saveNewMapResultTag);
		}
	}

	// パスが読み取り専用かどうか
	private boolean isReadOnly(String path) {
		// Document tree URIs count as writable without a check. Plain paths use File.canWrite,
		// which also returns false for a file that does not exist.
		if (SafHelper.isExternalStorageTreeUri(path)) return false;
		File fpath = new File(path);
		return !(fpath.canWrite());
	}

	// バックアップ作成
	private void createBackup(String filepath) {
		// A file that is itself a backup is not backed up again when it is opened.
		if ("backup".equalsIgnoreCase(FileUtils.getExtension(filepath))) {
			// .backup ファイルは無視
			return;
		}
		// Appends .backup to the value getFileName returns, so the original extension stays in the
		// backup's name.
		String outpath = FileUtils.getFileName(filepath) + ".backup";
		FileUtils utils = new FileUtils(getActivity());
		utils.copyFile(filepath, outpath);
	}

	// 現在のマップを新規ファイルに保存する＆設定を行う
	private void createNewMap(String name) {
		String directory = new AppSettings(getActivity()).getDefaultFolder();
		// The text of the first node becomes the file name; .hol is added before whitespace is
		// collapsed.
		String filename = Utils.collapseWhitespace(name + ".hol");
		// 警告ダイアログ（表示・不可の場合のみ）
		boolean doShowMessage = false;
		String alertMessage = "";
		// 現時点でフォルダがなかったらフォルダを作っておく
		if (!FileUtils.isDirectory(getActivity(), directory)) {
			// This code cannot create a document URI folder, so a missing one blocks the save.
			if (FileUtils.isDocumentUri(directory)) {
				String dir = Uri.decode(directory);
				alertMessage = String.format(getString(R.string.map_savenewmap_folderDoesNotExist), dir);
				doShowMessage = true; // ファイル作成不可
			} else {
				File dirPath = new File(directory);
				if (!dirPath.exists()) {
					// A plain folder path is created here. The alert only shows if mkdirs fails,
					// although alertMessage is set either way.
					doShowMessage = !dirPath.mkdirs();
					alertMessage = String.format(getString(R.string.map_savenewmap_folderDoesNotExist), directory);
				}
			}
		}
		// An existing file with the same name is never overwritten; this message replaces any
		// folder message.
		if (FileUtils.existsIn(getActivity(), directory, filename)) {
			// 同名のファイルが存在する
			alertMessage = String.format(getResources().getString(R.string.map_savenewmap_alreadyexists), filename);
			doShowMessage = true; // ファイル作成不可
		}
		// Writing the map gives it a path, so onPause and later saves overwrite this file.
		if (!doShowMessage) {
			// ファイルを作成し、設定を行う
			FileUtils.InfoCallback callback = new FileUtils.InfoCallback() {
				@Override
				public void onInfo(FileUtils.FileInfo info) {
					if (info != null) {
						currentFilePath = info.path;
						lastModifiedTime = info.lastModified;
						rememberRecentFile();
						updateTitle();
					} else {
						ButtonDialogFragment dialog =
								ButtonDialogFragment.newInstance(getResources().getString(R.string.map_savenewmap_title),
										getResources().getString(R.string.map_savenewmap_othertrouble),
										1);
						// The dialog cannot be cancelled and is tagged saveNewMapTag, so the user
						// must answer; yes reopens the picker through startSaveNewMap.
						dialog.setCancelable(false);
						dialog.setTargetFragment(MapFragment.this, 0);
						dialog.show(getFragmentManager(), saveNewMapTag);
					}
				}
			};
			saveFileWithEncoding(directory, filename, callback);
		} else {
			ButtonDialogFragment dialog =
					ButtonDialogFragment.newInstance(getResources().getString(R.string.map_savenewmap_title),
							alertMessage, 1);
			dialog.setCancelable(false);
			dialog.setTargetFragment(this, 0);
			dialog.show(getFragmentManager(), saveNewMapTag);
		}
	}

	// 現在読み込んでいるマップの場所を履歴データベースに登録する
	private void rememberRecentFile() {
		// Records the current path, with its base name as the display name. It must be called
		// after currentFilePath is set, as every caller here does.
		HistoryDatabase.HistoryEntry entry = new HistoryDatabase.HistoryEntry();
		entry.path = currentFilePath;
		String filename = FileUtils.getFileName(currentFilePath);
		String basename = FileUtils.getBaseName(filename);
		entry.name = basename;
		HistoryDatabase database = new HistoryDatabase(getActivity());
		database.saveEntry(entry);
	}

	// 【設定】背景色変更
	private void pickBackgroundColor() {
		// The picker opens on the map's current background colour and applies the chosen colour
		// directly to the layout.
		ColorPickerDialog dialog = ColorPickerDialog.newInstance(null, mapLayout.getBackgroundColor());
		dialog.setListener(new ColorPickerDialog.ColorSelectListener() {
			@Override
			public void onColorSelected(int color) {
				mapLayout.setBackgroundColor(color);
			}
		});
		dialog.show(getFragmentManager(), null);
	}

	// 【ライフサイクル】viewを作成する
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Finds the views, gives the layout a reference back to this fragment, and starts the zoom
		// bar collapsed.
		View view = inflater.inflate(R.layout.fragment_map, container, false);
		mapLayout = view.findViewById(R.id.layout1);
		mapLayout.setFragment(this);
		dragModeButton = view.findViewById(R.id.imageView_dragmode);
		dragModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDragMode();
			}
		});
		zoomBar = view.findViewById(R.id.zoomBar);
		zoomBar.setExpanded(false);
		zoomBar.setListener(zoomListener);
		adContainer = view.findViewById(R.id.layout_ad);
		// Shows a banner that showAds requested before the view existed.
		if (adPending)
			showAds();
		return view;
	}

	// ズームの設定
	public void setZoom(float ratio) {
		zoomBar.setValue(ratio);
	}

	@Override
	// インタースティシャル広告
	public void startActivityForResult(Intent intent, int requestCode) {
		MainActivity activity = getMainActivity();
		// Every FileSaveActivity launch here goes through this override, so the activity can load
		// an interstitial ad before the picker opens.
		if (activity != null) activity.loadInterstitialAd();
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	// メニューを作成する
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_map, menu);
		// Building the menu also refreshes the drag mode icon to match mapLayout.dragMode.
		updateDragModeIcon();
	}

	@Override
	// 新規マップの最初のノードが入力された
	public void onInputConfirmed(String text, String tag) {
		// Adds the typed text as the first node, then saves the new map with that text as its file
		// name.
		if ("newmap".equals(tag)) {
			mapLayout.addItemFromText(text);
			createNewMap(text);
		}
	}

	@Override
	// 新規マップ用の子どもノード編集をキャンセル
	public void onEditCancelled(int position, String tag) {
		// A cancelled new node is removed again; cancelling the edit of an existing node only
		// clears the selection.
		if ("new".equals(tag)) mapLayout.deleteItemAt(position);
		else mapLayout.deselectAll();
	}

	@Override
	// 新規マップの最初のノード入力がキャンセルされた
	public void onInputCancelled(String tag) {
		// Cancelling the first node leaves the screen, unless a storage access request is pending.
		if ("newmap".equals(tag)) {
			FragmentActivity activity = getActivity();
			if (activity == null) return;
			if (activity instanceof PausableActivity) {
				if (!((PausableActivity) activity).isStorageAccessRequestPending())
					getFragmentManager().popBackStack();
			}
		}
	}

	@Override
	public void onCancelled(String tag, int position) {
	}

	// 新規マップ保存結果ダイアログのキャンセル
	@Override
	public void onCancelled(String tag) {
		// Only the new-map result dialog reacts to being cancelled.
		if (saveNewMapResultTag.equals(tag))
	 		popBackIfIdle();
	}

	@Override
	// ボタンダイアログのボタン押下
	// Map用ボタンダイアログからの応答
	public void onYes(String tag) {
		// Acts by dialog tag: "saveforback" opens save-as and then leaves, the reload tag reloads
		// from disk, and both new-map tags reopen the save picker.
		if ("saveforback".equals(tag))
			startSaveAsForBack();
		else if (reloadTag.equals(tag))
			reloadCurrentFile();
		else if (saveNewMapTag.equals(tag))
			startSaveNewMap();
		else if (saveNewMapResultTag.equals(tag))
			retrySaveNewMap();
	}

	// ボタンダイアログの否定ボタン押下
	@Override
	public void onNo(String tag) {
		// Declining the save on back leaves the screen without saving.
		if ("saveforback".equals(tag))
			popBackStack();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The map content, and the path with its time, are restored from this bundle in
		// onActivityCreated.
		mapLayout.saveState(outState);
		// On API 10 and below the file is saved here, and the flag stops onPause() from saving a second
		// time. onPause() clears the flag on its next call.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// API10以下では、ここで保存して次回の保存をスキップする
			saveFile(true);
			skipNextSave = true;
		}
		// If the key is missing, restoring leaves currentFilePath null, which means an unsaved
		// map.
		if (currentFilePath != null) {
			outState.putString("currentfile", currentFilePath);
			outState.putLong("lastmodified", lastModifiedTime);
		}
		if (freeMindText != null)
			outState.putString("freemindtext", freeMindText);
		super.onSaveInstanceState(outState);
	}

	// 【ライフサイクル】破棄する
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the banner, then detaches the zoom listener so the zoom bar no longer calls
		// into this fragment.
		if (adView != null) {
			adView.destroyAd();
			adView = null;
		}
		zoomBar.setListener(null);
	}

	@Override
	// 保存する
	public void onPause() {
		super.onPause();
		// On old APIs each save in onSaveInstanceState cancels exactly one following save in
		// onPause.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (!skipNextSave) saveFile(true);
			skipNextSave = false;
			return;
		}
		// Newer APIs save on every pause; saveFile does nothing without a path or when the file is
		// read-only.
		saveFile(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	// 再読み込みチェック
	public void onStart() {
		super.onStart();
		// Each start schedules a fresh modification-time check.
		startReloadCheck();
	}

	// 編集ダイアログで編集されたものを置き換える
	@Override
	public void onItemSaved(StyleNode node, int position, boolean showDetail, String tag) {
		// Replaces the node; if the user asked for details, the style dialog opens next for the
		// same position.
		mapLayout.replaceItemAt(node, position);
		if (showDetail) {
			showEditDialog(node, position);
		}
	}

	// 編集結果を反映する
	@Override
	public void onSaved(StyleNode node, int position, int flags, String tag) {
		mapLayout.applyItemDataAt(node, position, flags);
	}

	@Override
	// true なら保存、false ならタイトルを更新する
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding saves the map, as onPause does; showing it again refreshes the activity title.
		if (hidden)
			saveFile(true);
		else
			updateTitle();
	}

	// ズーム設定＆ロック
	public void setZoomAndLock(float ratio) {
		zoomBar.setValue(ratio);
		zoomBar.setLocked(true);
	}

	@Override
	// 【ライフサイクル】状態を復元する
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the map, the path with its time, and any pending FreeMind text; the drag
			// mode restored into the layout is applied again so the icon matches.
			mapLayout.restoreState(savedInstanceState);
			String path = savedInstanceState.getString("currentfile");
			if (path != null) {
				currentFilePath = path;
				lastModifiedTime = savedInstanceState.getLong("lastmodified");
			}
			freeMindText = savedInstanceState.getString("freemindtext");
			setDragMode(mapLayout.dragMode); // ドラッグモード
			updateTitle(); // アプリ名のところにファイル名を表示
		} else {
			// A fresh fragment starts in mode 0, which shows the move icon.
			setDragMode(0);
		}
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called.
		setHasOptionsMenu(true);
	}

	@Override
	// Map用オプションメニュの応答
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.backgroundcolor: // 【設定】背景色変更
			pickBackgroundColor();
			break;
		case R.id.send: // 【保存・送信】メイン画面に送信
		case R.id.send2:
			sendMap();
			break;
		case R.id.save: // 【保存・送信】上書き保存
		case R.id.save2:
			// With no path there is nothing to overwrite, so this case falls through to saveas and
			// asks for a name.
			if (currentFilePath != null) {
				saveFile(true);
				break;
			}
		case R.id.saveas: // 【保存・送信】名前を付けて保存（別名で保存）
			startSaveAs();
			break;
		case R.id.image: // 【保存・送信】画像として保存
			startSaveImage();
			break;
		case R.id.export: // 【保存・送信】FreeMind形式で保存
			exportFreeMind();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 現在ロードしているファイルに上書き保存する
	public void saveFile(boolean flag) {
		// Does nothing when no path is loaded or the path is read-only.
		if (currentFilePath == null) return;
		if (isReadOnly(currentFilePath)) return;
		// On success the stored modification time is updated, so the reload check does not take
		// this fragment's own write for an outside change.
		saveCurrentFile(currentFilePath, new FileUtils.InfoCallback() {
			@Override
			public void onInfo(FileUtils.FileInfo info) {
				if (info != null) {
					lastModifiedTime = info.lastModified;
					Toast.makeText(getActivity(), R.string.map_save_message, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), R.string.map_save_error, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	// 再読み込みチェックを中止する
	public void cancelReload() {
		if (reloadTimer != null) {
			reloadTimer.cancel();
			reloadTimer = null;
		}
		// Also dismisses a reload prompt that is still on screen.
		if (reloadDialog != null && reloadDialog.getDialog() != null && reloadDialog.getDialog().isShowing())
			reloadDialog.dismiss();
	}

	// 新しくマップを作る
	public void newMap() {
		// The old map is saved before the layout is cleared. The path is then dropped, so the new
		// map is not written over the old file.
		saveFile(false);
		mapLayout.reset();
		currentFilePath = null;
		lastModifiedTime = 0;
	}

	// FreeMind形式でエクスポートする
	public void exportFreeMind() {
		MapItemView root = mapLayout.getRoot();
		// An empty map has no root and exports nothing.
		if (root == null) return;
		exportMap(root.getRawItem());
	}

	// 新しいマップを作るためのダイアログを表示する
	public void showNewMapDialog() {
		// The layout is cleared before the first node is asked for; the answer arrives in
		// onInputConfirmed or onInputCancelled under the tag "newmap".
		mapLayout.reset();
		InputDialogFragment dialog =
				InputDialogFragment.newInstance(getResources().getString(R.string.map_dialog_firstnode),
						"", getString(R.string.map_dialog_newnode_hint), true);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), "newmap");
	}

	// ズームをリセットする
	public void resetZoom() {
		zoomBar.reset();
	}

	// バナー広告を削除する
	public void clearAds() {
		// Also resets adPending, so a later onCreateView does not bring the banner back.
		adContainer.removeAllViews();
		if (adView != null) {
			adView.destroyAd();
			adView = null;
		}
		adPending = false;
	}

	// 【保存・送信】名前を付けて保存（別名で保存）
	public void startSaveAs() {
		Intent intent = new Intent(getActivity(), FileSaveActivity.class);
		intent.putExtra("default_directory",
				new AppSettings(getActivity()).getDefaultFolder());
		intent.putExtra("default_extension", "hol");
		intent.putExtra("title", getString(R.string.dialog_save_title));
		startActivityForResult(intent, START_SAVE_AS);
	}

	// 広告を表示する
	public void showAds() {
		// If the view does not exist yet, the request is remembered and carried out in
		// onCreateView.
		if (adContainer == null) {
			adPending = true;
			return;
		}
		FragmentActivity activity = getActivity();
		if (activity != null) {
			adContainer.removeAllViews();
			adView = new AdBannerView(activity);
			adContainer.addView(adView);
			adView.showAd();
		}
		adPending = false;
	}

	// 保存・イメージ
	public void startSaveImage() {
		Intent intent = new Intent(getActivity(), FileSaveActivity.class);
		intent.putExtra("default_directory",
				new AppSettings(getActivity()).getDefaultFolder());
		// Opens the same picker as the map saves, but for a png file.
		intent.putExtra("default_extension", "png");
		intent.putExtra("title", getString(R.string.map_imagesave_title));
		startActivityForResult(intent, START_SAVE_IMAGE);
	}

	/**
	 * Reports whether openFile or loadFile succeeded; either method accepts null, and then nothing
	 * is reported.
	 */
	public interface LoadCallback {
		public void onResult(boolean success);
	}

	/**
	 * Compresses a bitmap to PNG off the UI thread, with a centred spinner shown while it runs.
	 */
	private class ImageSaveTask extends AsyncTask<Object, Void, Boolean> {
		ProgressBar progressBar;

		@Override
		protected void onPostExecute(Boolean result) {
			// プログレスバーを消す
			((ViewGroup) progressBar.getParent()).removeView(progressBar);
			// The toast is shown only if the fragment is still attached.
			FragmentActivity activity = MapFragment.this.getActivity();
			if (activity != null)
				Toast.makeText(activity, result ?
						R.string.map_toast_imagesave_success : R.string.map_toast_imagesave_error, Toast.LENGTH_LONG)
						.show();
		}

		@Override
		// ASYNC
		protected Boolean doInBackground(Object... params) {
			// params: OutputStream stream, Bitmap bitmap
			OutputStream stream = (OutputStream) params[0];
			// The params follow the order used in onSaveImageResult: the stream first, then the
			// bitmap.
			Bitmap bitmap = (Bitmap) params[1];
			// A missing stream or bitmap reports failure, which shows the error toast. A stream
			// given is closed on every path.
			if (stream == null) return false;
			// 画像ファイルを保存する
			try {
				if (bitmap == null) return false;
				// Quality 90 is ignored for PNG, which is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
				stream.flush();
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				// Closes the stream where the try stopped early. A second close does nothing.
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
			return true;
		}

		@Override
		protected void onPreExecute() {
			// プログレスバーを表示する
			progressBar = new ProgressBar(getActivity(), null,
					android.R.attr.progressBarStyleLarge);
			// A 100 by 100 pixel spinner centred in the fragment's root view, which must be a
			// RelativeLayout for the cast that follows.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			((RelativeLayout) getView()).addView(progressBar, params);
		}
	}

	// ドラッグモードを設定する
	private void setDragMode(int mode) {
		// The mode is stored in the layout, and the icon is refreshed from it.
		mapLayout.dragMode = mode;
		updateDragModeIcon();
	}

	// 文字コードを指定して現在ロードしているマップを保存する
	public void saveFileWithEncoding(String folder, String filename, final FileUtils.InfoCallback callback) {
		// A missing folder, file name or serialized text calls back with null, the same signal as
		// a failed write.
		if (folder == null || filename == null) {
			if (callback != null) callback.onInfo(null);
			return;
		}
		String text = mapLayout.serializeState();
		if (text == null) {
			if (callback != null) callback.onInfo(null);
			return;
		}
		FileUtils utils = new FileUtils(getActivity());
		utils.writeText(folder, filename, text, "UTF-8", callback);
	}

	// 現在ロードしているマップに上書き保存する
	public void saveCurrentFile(String path, final FileUtils.InfoCallback callback) {
		// Makes the same checks as saveFileWithEncoding, but overwrites a full path through
		// writeString.
		if (path == null) {
			if (callback != null) callback.onInfo(null);
			return;
		}
		String text = mapLayout.serializeState();
		if (text == null) {
			if (callback != null) callback.onInfo(null);
			return;
		}
		FileUtils utils = new FileUtils(getActivity());
		utils.writeString(path, text, "UTF-8", callback);
	}

	// 指定されたマップを読み込む
	public void loadFile(String path, final LoadCallback callback) {
		// Imports the map text and, on success, saves it as a new .hol file named after the
		// source's base name; if the file cannot be read or imported, it leaves the screen.
		FileUtils utils = new FileUtils(getActivity());
		utils.readText(path, "UTF-8", new FileUtils.ReadCallback() {
			@Override
			public void onRead(String text, FileUtils.FileInfo info) {
				boolean ok = false;
				if (text != null) {
					if (mapLayout.importItems(text)) {
						ok = true;
						// FreeMind形式のファイルをロード
						currentFilePath = null; // 上書き保存させない
						createNewMap(FileUtils.getBaseName(path));
					} else {
						popBackStack(); // マップロード不可
					}
				} else {
					popBackStack(); // マップロード不可
				}
				// ok reflects only the import; createNewMap reports its own outcome through a
				// dialog.
				if (callback != null) callback.onResult(ok);
			}
		});
	}

	// FreeMind形式に変換して保存先を選ばせる
	public void exportMap(StyleNode root) {
		ItemLoader loader = new ItemLoader(getActivity());
		// The file's base name becomes the FreeMind title; an unsaved map gets an empty title.
		String title = (currentFilePath != null) ? FileUtils.getBaseName(FileUtils
				.getFileName(currentFilePath)) : "";
		// Kept in the field because the write happens later, in onExportResult.
		freeMindText = loader.toFreeMindXml(root, title);
		if (freeMindText != null) {
			String exportActivityTitle = getResources().getString(R.string.map_exportactivity_title);
			Intent i = new Intent(getActivity(), FileSaveActivity.class);
			i.putExtra("default_directory",
					new AppSettings(getActivity()).getDefaultFolder());
			i.putExtra("title", exportActivityTitle);
			i.putExtra("default_extension", "mm");
			if (currentFilePath != null) {
				String name = FileUtils.getFileName(currentFilePath);
				// Offers the current map's name as the default export file name.
				i.putExtra("default_filename", FileUtils.getBaseName(name));
			}
			startActivityForResult(i, START_EXPORT);
		} else {
			Toast.makeText(getActivity(),
					R.string.map_export_error,
					Toast.LENGTH_SHORT).show();
		}
	}

	// ノードの編集ダイアログを表示する
	public void showNodeDialog(StyleNode node, int position) {
		EditItemDialog dialog = EditItemDialog.newInstance(node, position);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), null);
	}

	// スタイルの編集ダイアログを表示する
	public void showEditDialog(StyleNode node, int position) {
		StyleEditDialog dialog = StyleEditDialog.newInstance(node, position);
		dialog.setTargetFragment(this, 0);
		dialog.show(getFragmentManager(), null);
	}

	// ノードの追加ダイアログを表示する
	public void showNewNodeDialog(StyleNode node, int position) {
		FragmentActivity activity = getActivity();
		if (activity == null) return;
		if (activity instanceof PausableActivity) {
			// No dialog opens while a storage access request is pending.
			if (((PausableActivity) activity).isStorageAccessRequestPending()) {
				return;
			}
		}
		EditItemDialog dialog = EditItemDialog.newInstance(node, position);
		dialog.setTargetFragment(this, 0);
		// The "new" tag makes a cancel delete the node again in onEditCancelled.
		dialog.setTitle(getResources().getString(R.string.map_dialog_newnode));
		dialog.show(getFragmentManager(), "new");
	}

	// 再読み込みチェックを行う
	private void startReloadCheck() {
		if (currentFilePath != null) {
			// A daemon timer, so it does not keep the process alive; the task runs once after 500
			// ms.
			reloadTimer = new Timer(true);
			reloadTimer.schedule(new TimerTask() {
				// The Handler is created along with the task, on the thread that calls
				// startReloadCheck, which is the UI thread when called from onStart, so the posted
				// check runs there.
				Handler handler = new Handler();

				// ファイルが変更されているか調べる
				// ここでは最終更新時刻しか見ていない。
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (currentFilePath == null) return;
							// Checks only while visible; otherwise lastModifiedTime is left
							// unchanged, so a later check can still notice the change.
							if (MapFragment.this.isVisible()) {
								FragmentActivity activity = MapFragment.this.getActivity();
								long fileModified = FileUtils.lastModified(activity, currentFilePath);
								// Example: a stored time of 1000 and a file time of 2000 shows the
								// prompt. The stored time then becomes 2000 whether or not the
								// user reloads, so the same change is not offered twice.
								if (lastModifiedTime < fileModified) {
									Resources res = getResources();
									String title = res.getString(R.string.map_reload_title);
									String message = res.getString(R.string.map_reload_message);
									reloadDialog = ButtonDialogFragment.newInstance(title, message, 3);
									reloadDialog.setTargetFragment(MapFragment.this, 0);
									reloadDialog.show(getFragmentManager(), reloadTag);
								}
								lastModifiedTime = fileModified;
							}
							// Cleared after the single run, so cancelReload has no timer left to
							// cancel.
							reloadTimer = null;
						}
					});
				}
			}, 500);
		}
	}

	// マップを開く（ファイル）
	public void openFile(final String path, final LoadCallback callback) {
		// The context is captured up front; if the fragment is detached, failure is reported at
		// once.
		final Context context = getActivity();
		if (context == null) {
			if (callback != null) callback.onResult(false);
			return;
		}
		// Stops any pending reload check for the previous file before switching files.
		cancelReload();
		FileUtils utils = new FileUtils(getActivity());
		utils.readText(path, "UTF-8", new FileUtils.ReadCallback() {
			@Override
			public void onRead(String text, FileUtils.FileInfo info) {
				if (text != null) {
					// A read-only file is not opened into the editor, and the callback reports
					// false.
					if (isReadOnly(path)) {
						if (callback != null) callback.onResult(false);
						return;
					}
					// The backup is taken from the file on disk before its content replaces the
					// map.
					if (new AppSettings(context).isAutoBackup()) createBackup(path);
					mapLayout.loadItems(text);
					// .holファイルなら履歴に登録する
					if ("hol".equalsIgnoreCase(FileUtils.getExtension(path))) {
						currentFilePath = path;
						lastModifiedTime = info.lastModified;
						HistoryDatabase database = new HistoryDatabase(MapFragment.this.getActivity());
						database.addEntryByPath(currentFilePath);
					} else { // .holファイル以外はファイルが選択されていないと考える
						currentFilePath = null;
						lastModifiedTime = 0;
					}
					updateTitle(); // タイトルを更新
					if (callback != null) callback.onResult(true);
				} else {
					if (callback != null) callback.onResult(false);
				}
			}
		});
	}
}
