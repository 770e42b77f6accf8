/*
 * A file picker for importing. Everything for typing a name, confirming, or creating folders is
 * hidden, so tapping a list item ends the activity right away. The tapped file's location comes
 * back in the "filename" extra: internal files return their full path, and removable ones return
 * their document URI string.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Intent;
import android.widget.LinearLayout;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class ImportFileActivity extends FileChooserActivity {
	@Override
	protected void onExtrasReady() {
		filenameContainer.setVisibility(LinearLayout.GONE);
		backupFilesContainer.setVisibility(LinearLayout.GONE);
		findViewById(R.id.layoutFilename).setVisibility(LinearLayout.GONE);
		findViewById(R.id.filelist_buttonOk).setVisibility(LinearLayout.GONE);
		findViewById(R.id.filelist_buttonMakeDirectory).setVisibility(LinearLayout.GONE);
	}

	@Override
	protected void onInternalItemClicked(int position) {
		File clickedItem = (File) fileListView.getAdapter().getItem(position);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("filename", clickedItem.getPath());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onRemovableItemClicked(int position) {
		Intent resultIntent = new Intent();
		DocumentFile doc = getDocumentAt(position);
		// When no document is found at the tapped position, nothing is returned and the list stays
		// open.
		if (doc == null) return;
		resultIntent.putExtra("filename", doc.getUri().toString());
		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected boolean isBackupFilesIncluded() {
		// Backup files count as included exactly when the include-backup checkbox is checked.
		return includeBackupCheckBox.isChecked();
	}
}
