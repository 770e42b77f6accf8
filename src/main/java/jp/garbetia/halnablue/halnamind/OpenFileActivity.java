/*
 * A file chooser that only opens files: it hides the filename, OK and make-directory controls.
 * Tapping an entry returns it under the "filename" extra with RESULT_OK and finishes, as a plain
 * path for internal storage or as a document URI string for removable storage.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Intent;
import android.view.View;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class OpenFileActivity extends FileChooserActivity {

	@Override
	protected void onExtrasReady() {
		filenameContainer.setVisibility(View.GONE);
		this.findViewById(R.id.layoutFilename).setVisibility(View.GONE);
		this.findViewById(R.id.filelist_buttonOk).setVisibility(View.GONE);
		this.findViewById(R.id.filelist_buttonMakeDirectory).setVisibility(View.GONE);
	}

	@Override
	protected void onInternalItemClicked(int pos) {
		Intent intent = new Intent();
		File file = (File) fileListView.getAdapter().getItem(pos);
		intent.putExtra("filename", file.getPath());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onRemovableItemClicked(int pos) {
		Intent intent = new Intent();
		DocumentFile file = getDocumentAt(pos);
		// With no document at that position, the chooser stays open and sets no result.
		if (file == null) {
			return;
		}
		intent.putExtra("filename", file.getUri().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected boolean isBackupFilesIncluded() {
		return includeBackupCheckBox.isChecked();
	}
}
