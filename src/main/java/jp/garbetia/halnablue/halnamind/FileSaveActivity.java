/*
 * A save-as screen built on the shared file chooser: the user types or taps a file name, and on OK
 * the activity returns the target folder and name to its caller. storageType picks the check:
 * internal storage uses java.io.File under currentPath, and removable storage uses a DocumentFile
 * lookup under currentDocument. An existing name brings up an overwrite confirmation, and only Yes
 * returns a result. The default extension and file name come from the launching Intent in
 * onCreate, before any OK click can use them.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

public class FileSaveActivity extends FileChooserActivity {
	/**
	 * The extension comes from the "default_extension" extra. When it is null, names are kept as
	 * typed.
	 */
	private String defaultExtension;

    private void chooseInternalFile() {
        String filename = filenameInput.getText().toString();
        // An empty name does nothing and leaves the screen open.
        if (filename.length() == 0) return;
        // Only names with no dot get the extension. With "txt", "notes" becomes "notes.txt", while
        // "notes.old" stays as it is.
        if (filename.indexOf(".") < 0 && defaultExtension != null) {
            filename = filename + "." + defaultExtension;
        }
        String filePath = currentPath+"/"+filename;
		if (new File(filePath).exists()) {
			String message = String.format(getString(R.string.file_message_already_exists), filename);
			AlertDialog.Builder builder = new AlertDialog.Builder(FileSaveActivity.this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(message);
			// A final copy is needed because filename was reassigned, and the anonymous listener
			// can only capture a final variable.
			final String name = filename;
			builder.setPositiveButton(getString(R.string.file_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("directory", currentPath);
					resultIntent.putExtra("filename", name);
					// The caller gets the folder path and the bare name as separate extras, not as
					// one joined path.
					setResult(RESULT_OK, resultIntent);
					FileSaveActivity.this.finish();
				}
			});
			builder.setNegativeButton(getString(R.string.file_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
        }
		else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("directory", currentPath);
			resultIntent.putExtra("filename", filename);
			setResult(RESULT_OK, resultIntent);
			FileSaveActivity.this.finish();
		}
    }

    private void chooseRemovableFile() {
        String filename = filenameInput.getText().toString();
        if (filename.length() == 0) return;
        if (filename.indexOf(".") < 0 && defaultExtension != null) {
            filename = filename + "." + defaultExtension;
        }
		// Looks up the name among the children of the current document folder. A non-null result
		// means the file already exists.
		DocumentFile doc = currentDocument.findFile(filename);
		if (doc != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(FileSaveActivity.this);
			builder.setMessage(String.format(getString(R.string.file_message_already_exists), filename));
			final String name = filename;
			builder.setPositiveButton(getString(R.string.file_yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent resultIntent = new Intent();
					// For removable storage, the directory extra is the folder's document URI
					// string rather than a file path.
					resultIntent.putExtra("directory", currentDocument.getUri().toString());
					resultIntent.putExtra("filename", name);
					setResult(RESULT_OK, resultIntent);
					FileSaveActivity.this.finish();
				}
			});
			builder.setNegativeButton(getString(R.string.file_no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
		else {
			Intent resultIntent = new Intent();
			resultIntent.putExtra("directory", currentDocument.getUri().toString());
			resultIntent.putExtra("filename", filename);
			setResult(RESULT_OK, resultIntent);
			this.finish();
		}
    }

	@Override
	protected void onOkClicked() {
        switch (storageType) {
            case Internal:
                chooseInternalFile();
                break;
            case Removable:
                chooseRemovableFile();
                break;
        }
	}

	@Override
	protected void onExtrasReady() {
		backupFilesContainer.setVisibility(LinearLayout.GONE);
	}

	@Override
	protected void onInternalItemClicked(int position) {
		File clickedItem = (File)fileListView.getAdapter().getItem(position);
		// Tapping a file copies its name into the input, so pressing OK next offers to overwrite
		// that file.
		filenameInput.setText(clickedItem.getName());
	}

	@Override
	protected void onRemovableItemClicked(int position) {
		StorageEntry clickedItem = (StorageEntry) fileListView.getAdapter().getItem(position);
		DocumentFile doc = clickedItem.getDocument();
		filenameInput.setText(doc.getName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		defaultExtension = intent.getStringExtra("default_extension");
		String defaultFilename = intent.getStringExtra("default_filename");
		// Skipped when restoring saved state, so the default does not replace the name the user
		// had typed.
		if (savedInstanceState == null && defaultFilename != null) {
			filenameInput.setText(defaultFilename);
		}
	}
}
