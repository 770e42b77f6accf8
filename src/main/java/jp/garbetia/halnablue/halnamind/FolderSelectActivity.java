/*
 * A folder picker built on the shared file chooser. The filename and backup sections are hidden,
 * and list taps do nothing here. OK returns the folder currently shown: a path for internal
 * storage, or a document URI string for removable storage. The title comes from a table keyed by
 * the device language, with an English default as the fallback.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FolderSelectActivity extends FileChooserActivity {
	/**
	 * Maps a language code to a title, and only "ja" has an entry. The raw Map type is why
	 * onCreate casts the lookup to String.
	 */
	Map localizedTitles = new HashMap<String, String>() {{
		put("ja", "\u30c7\u30d5\u30a9\u30eb\u30c8 \u30d5\u30a9\u30eb\u30c0");
	}};

	String defaultTitle = "Default Folder";

    private void chooseInternalFolder() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("directory", currentPath);
		setResult(RESULT_OK, resultIntent);
		this.finish();
    }

    private void chooseRemovableFolder() {
		Intent resultIntent = new Intent();
		SafHelper.getPathSegments(currentDocument);
        resultIntent.putExtra("directory", currentDocument.getUri().toString());
		setResult(RESULT_OK, resultIntent);
		this.finish();
    }

	@Override
	protected void onOkClicked() {
        switch (storageType) {
            case Internal:
                chooseInternalFolder();
                break;
            case Removable:
                chooseRemovableFolder();
                break;
        }
	}

	@Override
	protected void onExtrasReady() {
		filenameContainer.setVisibility(LinearLayout.GONE);
		backupFilesContainer.setVisibility(LinearLayout.GONE);
	}

	@Override
	protected void onInternalItemClicked(int position) {
	}

	@Override
	protected void onRemovableItemClicked(int position) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the default Locale's language code, such as "ja" or "en". Any code missing from the
		// table gets defaultTitle.
		String lang = Locale.getDefault().getLanguage();
		String title = (String)localizedTitles.get(lang);
		if (title == null) {
			title = defaultTitle;
		}
		setTitle(title);
	}
}
