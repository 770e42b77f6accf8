/*
 * Builds and runs the settings screen, showing each value read from AppSettings and writing every
 * change straight back to it. onCreate inflates the layout, wires the listeners and then calls
 * updateViews, which fills every row from prefs. The folder row opens FolderSelectActivity with
 * request code 0, and onActivityResult stores the returned directory and refreshes the screen. The
 * style row opens a StyleDialog, and onStyleChanged, the StyleListener callback, saves the new
 * style and redraws its preview. The three check boxes save their state to prefs as soon as it
 * changes.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

/*
 * 設定画面表示用の Activity
 */
public class PrefActivity extends AppCompatActivity implements StyleDialog.StyleListener {
	// 設定関連項目をストアする
	private AppSettings prefs;
	
	// デフォルトディレクトリ選択の項目
	private View defaultFolderLayout;
	
	// デフォルトディレクトリのテキスト更新用
	private TextView defaultFolderText;
	
	// スタイル表示
	private TextView styleText;
	private StyleView styleView;
	
	// それぞれのチェックボックス
	private CheckBox autobackupBox;
	private CheckBox landscapeBox;
	private CheckBox autoCapitalizationBox;
	
	// オープンソースライセンス表示
	private View openLicenseRow;
	
	// プライバシーポリシー表示
	private View privacyRow;
	
	/**
	 * オープンソースライセンスをリソースから読み込み、ダイアログで表示する
	 */
	private void showLicenses() {
		InputStream in = null;
		String licenses;

		try {
			in = getResources().openRawResource(R.raw.open_source_licenses);
			// The buffer is sized from available(), and the loop below keeps reading into the rest
			// of it, because one read may return fewer bytes; it stops when the buffer is full or
			// read returns -1.
			byte[] buf = new byte[in.available()];
			// 最後まで読み込む
			int len = 0, n;
			while(len < buf.length && (n = in.read(buf, len, buf.length - len)) != -1) len += n;
			licenses = new String(buf, 0, len, "UTF-8");
		}
		catch(IOException e) {
			// An empty string makes the length check below skip the dialog, so a failed read shows
			// nothing.
			licenses = "";
		}
		finally {
			if(in != null) {
				try {
					in.close();
				} catch(IOException e) {
				}
			}
		}

		// The licence text is HTML, so it is turned into styled text before being handed to the
		// dialog.
		if (licenses.length() > 0) {
			android.text.Spanned styledcontent = Html.fromHtml(licenses);
			ButtonDialogFragment detailDialog = ButtonDialogFragment.newInstance(null, styledcontent, 1);
			detailDialog.setRegenerateAllowed(true);
			detailDialog.setCancelable(false);
			detailDialog.show(getSupportFragmentManager(), null);
		}
	}
	
	// デフォルトディレクトリ選択の各種操作待ち受け
	private View.OnClickListener folderClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// One listener serves three rows, chosen by the id of the clicked view: the folder
			// row, the licence row and the privacy row.
			switch(v.getId()) {
			case R.id.layoutDefaultFolder:
			{
				Intent intent = new Intent(getApplicationContext(), FolderSelectActivity.class);
				// 最初の選択場所を指定する
				intent.putExtra("default_directory", prefs.getDefaultFolder());
				// Request code 0 is the case that onActivityResult matches to read back the chosen
				// directory.
				startActivityForResult(intent, 0);
			}
			break;

			case R.id.pref_open_license:
				showLicenses();
				break;
				
			case R.id.pref_privacypolicy:
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy_policy)));
				startActivity(intent);
				break;
			}
		}
	};
	
	
	@Override
	public void onStyleChanged(TextStyle style, String name) {
		// The style's display name is the text of a stored style that findMatching pairs with it;
		// if none matches, the label is left empty while the preview still shows the style.
		StyleRepository styleStore = new StyleRepository(this);
		TextStyle ts = styleStore.findMatching(style);
		String title = (ts != null) ? ts.text : "";

		styleView.setStyle(style);
		styleText.setText(title);
		
    	// これまでの style を更新する
		prefs.setStyle(style);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// ファイル選択が終了したらその結果を表示に反映する。キャンセルされたらそのまま
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case 0:
				// The folder picker returns its choice under the "directory" extra; a missing
				// value leaves the setting unchanged.
				String directory = intent.getStringExtra("directory");
				// フォルダが返ってきたら
				if(directory != null) {
					prefs.setDefaultFolder(directory);
					updateViews();
				}
				break;

			default:
				break;
			}
		}
	}

	
	/**
	 * 画面をレイアウトに従って初期構築する
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pref);

		// タイトルバーの左に戻るを追加;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// prefs must exist before updateViews or any listener runs, since every one of them reads
		// or writes through it.
		prefs = new AppSettings(getApplicationContext());

		// デフォルトフォルダの選択肢
		defaultFolderLayout = findViewById(R.id.layoutDefaultFolder);
		// The folder, licence and privacy rows all share folderClickListener, which tells them
		// apart by view id.
		defaultFolderLayout.setOnClickListener(folderClickListener);
		defaultFolderText = defaultFolderLayout.findViewById(R.id.textViewDefaultFolder);
		
		// スタイル選択の TextView を取得して listener の設定をする
		styleText = findViewById(R.id.textView_style);
		styleView = findViewById(R.id.styleView);
		findViewById(R.id.layout_style).setOnClickListener(styleClickListener);
		
		// 自動保存チェック
		autobackupBox = findViewById(R.id.checkBoxAutobackup);
		autobackupBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 自動バックアップをオンオフする
				prefs.setAutoBackup(isChecked);
			}
		});
		
		// 横画面チェック
		landscapeBox = findViewById(R.id.checkBoxLadscape);
		landscapeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// 横画面をオンオフする
				prefs.setLandscape(isChecked);
			}
		});
		
		openLicenseRow = findViewById(R.id.pref_open_license);
		openLicenseRow.setOnClickListener(folderClickListener);
		
		// プライバシーポリシー
		privacyRow = findViewById(R.id.pref_privacypolicy);
		privacyRow.setOnClickListener(folderClickListener);
		
		// 自動大文字化チェック
		autoCapitalizationBox = findViewById(R.id.checkBoxAutoCapitalization);
		// A click listener is used here instead of a checked-change listener, so only a user tap
		// writes this setting; setChecked in updateViews does not.
		autoCapitalizationBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				prefs.setAutoCapitalization(autoCapitalizationBox.isChecked());
			}
		});
		
		// The listeners are attached before this call, so setChecked in updateViews may fire the
		// auto-backup and landscape listeners, which write back the value just read from prefs.
		updateViews();
	}
	
	/**
	 * 変更したときに画面を更新する
	 */
	private void updateViews() { 
		// デフォルトフォルダの表示を更新する
		String foldername = FileUtils.getRealPath(this, prefs.getDefaultFolder());

		defaultFolderText.setText(foldername);
		
		// スタイルの変更を加える
		TextStyle ts = prefs.loadStyle();
		
		// 設定されているスタイルに一致するものの名前を表示するようにする
		StyleRepository styleStore = new StyleRepository(this);
		// The same matching rule as in onStyleChanged is applied, so the label reads the same
		// after a restart as after a change in the dialog.
		TextStyle matched = styleStore.findMatching(ts);
		String title = (matched != null) ? matched.text : "";

		styleView.setStyle(ts);

		styleText.setText(title);

		// 自動保存選択チェックを変える
		autobackupBox.setChecked(prefs.isAutoBackup());
		
		// 縦横画面選択チェックを変える
		landscapeBox.setChecked(prefs.isLandscape());
		
		// 自動大文字化のチェックを更新
		autoCapitalizationBox.setChecked(prefs.isAutoCapitalization());
	}
	
	// スタイル変更の場合
	private View.OnClickListener styleClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog opens with the style currently saved, not the one on screen; the two
			// agree because onStyleChanged saves before returning.
			TextStyle ts = prefs.loadStyle();
			StyleDialog dialog = StyleDialog.newInstance(ts);
			dialog.show(getSupportFragmentManager(), null);
		}
	};

	
	
	// タイトルバーの Back ボタンが押された場合の対応
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home press を拾うようにする
		if (item.getItemId() == android.R.id.home) {
			// finish closes the screen; the call then still falls through to the superclass for
			// this item.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
