/*
 * Lets the user browse either the external storage directory as plain Files or a removable volume
 * as Storage Access Framework DocumentFiles, and hands chosen files and the OK press to subclasses
 * through onInternalItemClicked, onRemovableItemClicked and onOkClicked. storageType decides which
 * of two cursors is live: currentPath for the internal tree, or currentDocument for the removable
 * tree. Navigation requests pass through navigateTo, selectInternalStorage or
 * selectRemovableStorage into navigateToPath, which moves the live cursor and calls refreshList to
 * rebuild the list with the matching adapter. onCreate reads the intent extras and sets rootPath
 * and the file comparator before the first navigation. The current location is saved as a path or
 * URI string that navigateTo can restore.
 */
package jp.garbetia.halnablue.halnamind;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Registered in onCreate as the click listener for the home, up, new-folder and OK buttons, all of
 * which are handled in onClick.
 */
public abstract class FileChooserActivity extends SafActivity implements View.OnClickListener {
    protected Button homeButton;
    protected Button makeDirectoryButton;
    protected Button okButton;
    protected Button dirUpButton;
    protected Spinner storageSpinner;
    protected TextView currentPathText;
    protected ListView fileListView;
    /**
     * Hosts the NoSuggestionEditText added in onCreate; the filename is saved, restored and
     * focused only while this container is visible.
     */
    protected ViewGroup filenameContainer;
    protected EditText filenameInput;
    protected ViewGroup backupFilesContainer;
    protected CheckBox includeBackupCheckBox;
    /**
     * Last adapter built by a listing; itemClickListener reads items from it and casts them to
     * File or StorageEntry according to storageType.
     */
    private ArrayAdapter<Object> adapter;
    /**
     * Read from the filter_extension extra; matchesFilter puts each entry after a literal dot, and
     * null or empty lets every file through.
     */
    protected String[] filterExtensions;
    /**
     * Removable directory being shown; null until SAF access yields a root, and reset to null on
     * fallback or revoke. selectRemovableStorage reuses it instead of asking for access again.
     */
    protected DocumentFile currentDocument;
    /**
     * Root path of internal storage, without trailing slash (/).
     */
    protected String rootPath;
    /**
     * Current directory path of internal storage.
     */
    protected String currentPath;
    /**
     * Built by initFileComparator during onCreate and null before then.
     */
    private Comparator<Object> fileComparator;
    /**
     * Orders directories before files, then by case-insensitive name. A directory adds -0x10000
     * (-65536), so comparing directory "b" with file "a" gives -65536 - 0 + 1 = -65535, negative
     * despite the name order; the bias decides whenever the name comparison's magnitude stays
     * below 65536.
     */
    private Comparator<Object> documentComparator = new Comparator<Object>() {
        @Override
        public int compare(Object object1, Object object2) {
            StorageEntry e1 = (StorageEntry)object1;
            StorageEntry e2 = (StorageEntry)object2;
            // Directories come first.
            int folder1 = e1.isDirectory() ? -0x10000 : 0;
            int folder2 = e2.isDirectory() ? -0x10000 : 0;
            int nameBias = e1.getName().compareToIgnoreCase(e2.getName());
            return folder1 - folder2 + nameBias;
        }
    };
    /**
     * Internal pairs with currentPath and File listings, Removable with currentDocument and
     * StorageEntry listings; starts as Internal.
     */
    protected StorageType storageType = StorageType.Internal;
    protected enum StorageType {
        Internal,
        Removable,
    }

    /**
     * Called after the intent extras are read. Override to customize setup.
     */
    protected void onExtrasReady() {
    }

    /**
     * Called when OK button is clicked. Override to implement OK action.
     */
    protected void onOkClicked() {
    }

    /**
     * Called when list item is clicked.
     */
    protected abstract void onInternalItemClicked(int position);

    /**
     * Called when list item is clicked.
     */
    protected abstract void onRemovableItemClicked(int position);

    /**
     * Selects a spinner item with the specified text, and temporarily disables the spinner listener.
     */
    protected void selectSpinnerItem(Spinner spinner, String text) {
        selectSpinnerItemWithListener(spinner, text, false);
    }

    /**
     * Selects a spinner item with the specified text, temporarily disables the spinner listener
     * if {@code processListener} parameter is {@code false}.
     */
    protected void selectSpinnerItemWithListener(Spinner spinner, String text, boolean processListener) {
        // Held so the same listener can be reattached once the selection has been applied.
        AdapterView.OnItemSelectedListener listener = null;
        if (!processListener) {
            // Disable selection listener.
            listener = spinner.getOnItemSelectedListener();
            spinner.setOnItemSelectedListener(null);
        }

        // Select spinner item.
        List<String> items = ((StringListAdapter)spinner.getAdapter()).getItems();
        // Every item with matching text is selected in turn, so with duplicate labels the last one
        // ends up selected; with no match the selection is left unchanged.
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).equals(text)) {
                spinner.setSelection(i, true);
            }
        }

        // Restore listener.
        if (!processListener) {
            spinner.setOnItemSelectedListener(listener);
        }
    }

    /**
     * Returns an document specified by the listview's item at {@code position}.
     */
    protected DocumentFile getDocumentAt(int position) {
        ListAdapter adapter = fileListView.getAdapter();
        // Internal listings hold File items, so this returns null there and a DocumentFile only
        // for removable listings.
        Object item = adapter.getItem(position);
        // Return document if item is type of StorageEntry.
        if (item instanceof StorageEntry) {
            return ((StorageEntry)item).getDocument();
        }
        return null;
    }

    /**
     * Selects internal storage and navigates to the target path.
     */
    protected void selectInternalStorage(String targetPath) {
        this.storageType = StorageType.Internal;
        // rootPath is set in onCreate before the first call here, so the first selection starts at
        // the storage root.
        if (this.currentPath == null) {
            this.currentPath = this.rootPath;
        }
        if (storageSpinner != null) {
            selectSpinnerItem(storageSpinner, getString(R.string.file_storage_internal));
        }
        // A null target keeps currentPath and just relists it.
        navigateToPath(targetPath);
    }

    /**
     * Selects removable storage and navigates to the target path.
     */
    protected void selectRemovableStorage(String targetPath) {
        // storageSpinner is set to null only when this same check fails in onCreate, so below this
        // point the spinner is non-null.
        if (!SafHelper.isLollipopOrLater()) {
            return;
        }
        // A document kept from an earlier grant is reused without asking for access again.
        if (this.currentDocument != null) {
            this.storageType = StorageType.Removable;
            selectSpinnerItem(storageSpinner, getString(R.string.file_storage_sdcard));
            navigateToPath(targetPath);
        } else {
            // Request SAF access permission.
            RootCallback callback = new RootCallback() {
                @Override
                public void onResult(DocumentFile root) {
                    if (root != null) {
                        storageType = StorageType.Removable;
                        currentDocument = root;
                        selectSpinnerItem(storageSpinner, getString(R.string.file_storage_sdcard));
                    } else {
                        storageType = StorageType.Internal;
                        selectSpinnerItem(storageSpinner, getString(R.string.file_storage_internal));
                    }
                    navigateToPath(targetPath);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requestRootAsync(callback);
            }
        }
    }

    /**
     * Checks if the filename matches filterExtensions.
     */
    protected boolean matchesFilter(String name) {
        // No filter means every name is accepted.
        if (filterExtensions == null || filterExtensions.length == 0) {
            return true;
        }
        // With backups included, "notes.txt.backup" also matches extension "txt"; without them,
        // only names ending in ".txt" match. Both cases ignore case.
        if (isBackupFilesIncluded()) {
            for (String extension : filterExtensions) {
                // A pattern is compiled for each extension on every call, anchored with $ at the
                // end of the name.
                final Pattern pattern = Pattern.compile("\\." + extension + "$|\\." + extension + "\\.backup$", Pattern.CASE_INSENSITIVE);
                if (pattern.matcher(name).find()) {
                    return true;
                }
            }
        } else {
            for (String extension : filterExtensions) {
                final Pattern pattern = Pattern.compile("\\." + extension + "$", Pattern.CASE_INSENSITIVE);
                if (pattern.matcher(name).find()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Filename input box with suggestions disabled.
     */
    private class NoSuggestionEditText extends androidx.appcompat.widget.AppCompatEditText {
        /**
         * Never set to true, so isSuggestionsEnabled always returns false.
         */
        private boolean suggestionsEnabled = false;

        public NoSuggestionEditText(Context context) {
            super(context);
            setInputType(InputType.TYPE_CLASS_TEXT);
            // 40 dp converted to pixels by dpToPx.
            setMinHeight(dpToPx(40));
            setTextSize(16.0f);
        }

        @Override
        public boolean isSuggestionsEnabled() {
            if (suggestionsEnabled) {
                return super.isSuggestionsEnabled();
            } else {
                return false;
            }
        }
    }

    /**
     * Selects the storage matching the target path and navigates to it.
     */
    public void navigateTo(String targetPath) {
        // A document URI counts as removable storage only when access to it is held and it exists.
        // Otherwise the chooser falls back to internal storage at its current path and ignores the
        // target.
        boolean treeUri = FileUtils.isDocumentUri(targetPath);
        if (treeUri) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafHelper.hasAccessToUri(this, Uri.parse(targetPath)) && FileUtils.exists(this, targetPath)) {
                selectRemovableStorage(targetPath);
            } else {
                selectInternalStorage(null);
            }
        } else {
            selectInternalStorage(targetPath);
        }
    }

    /**
     * Navigates to the target path.
     */
    void navigateToPath(String targetPath) {
        if (targetPath != null) {
            boolean treeUri = FileUtils.isDocumentUri(targetPath);
            if (treeUri) {
                // Without a removable root the URI is ignored and nothing is relisted;
                // selectRemovableStorage sets currentDocument before calling here.
                if (currentDocument == null) {
                    // No removable document is selected yet.
                    return;
                }
                // Document URI tree.
                Uri uri = Uri.parse(targetPath);
                boolean canSelect = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && SafHelper.hasAccessToUri(this, uri)) {
                    if (FileUtils.exists(this, targetPath)) {
                        // Select target path if the target path exists.
                        DocumentFile targetDoc = SafHelper.findFileFromUri(this, uri);
                        // Only a target passing the same check StorageEntry.isDirectory caches
                        // becomes the current document. Any other target falls back below.
                        if (targetDoc != null && targetDoc.isDirectory()) {
                            currentDocument = targetDoc;
                            canSelect = true;
                        }
                    }
                }
                // Fall-back to root-level selection if target path is not found.
                if (!canSelect) {
                    // Falling back clears the removable cursor, and
                    // selectInternalStorage(rootPath) then relists the internal root through this
                    // method's file-system branch.
                    storageType = StorageType.Internal;
                    currentDocument = null;
                    selectInternalStorage(rootPath);
                } else {
                    refreshList();
                }
            } else {
                // Regular file system.
                File targetFile = new File(targetPath);
                // A missing path or a regular file resets to rootPath, so the listing never starts
                // inside a non-directory.
                if (!targetFile.isDirectory()) {
                    targetPath = rootPath;
                }
                currentPath = targetPath;
                refreshList();
            }
        } else {
            // A null target relists the live cursor of the active storage unchanged.
            refreshList();
        }
    }

    /**
     * Shows up a new folder creation dialog.
     */
    private void showCreateFolderDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alertDialogBuilder.setTitle(getString(R.string.file_dialog_input_foldername));
        alertDialogBuilder.setView(input);
        alertDialogBuilder.setPositiveButton(getString(R.string.file_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // storageType is read when OK is pressed, not when the dialog opens.
                switch (storageType) {
                    case Internal:
                        createInternalFolder(input.getText().toString());
                        break;
                    case Removable:
                        createDocumentFolder(input.getText().toString());
                        break;
                }
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", null);
        alertDialogBuilder.show();
    }

    /**
     * Creates a new internal folder.
     */
    private void createInternalFolder(String name) {
        // An empty name is silently ignored.
        if (name.equals("")) {
            return;
        }
        // The name is appended unchanged to currentPath. mkdir creates only the last level, so a
        // name like "a/b" fails and shows the error toast when "a" does not exist.
        String folder = currentPath + "/" + name;
        File newDir = new File(folder);
        // Any existing entry, file or directory, blocks creation and shows a dialog instead.
        if (newDir.exists()) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.file_dialog_makefolder_exists_title))
                .setMessage(String.format(getString(R.string.file_message_already_exists), name))
                .setPositiveButton(getString(R.string.file_ok), null)
                .show();
            return;
        }
        if (newDir.mkdir()) {
            refreshList();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.file_toast_makefolder_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates a new document folder.
     */
    private void createDocumentFolder(String name) {
        if (name.equals("")) {
            return;
        }
        // Looks up an existing child with this exact name; currentDocument must be non-null here.
        DocumentFile existing = currentDocument.findFile(name);
        if (existing != null) {
            new AlertDialog.Builder(this)
                .setTitle(getString(R.string.file_dialog_makefolder_exists_title))
                .setMessage(String.format(getString(R.string.file_message_already_exists), name))
                .setPositiveButton(getString(R.string.file_ok), null)
                .show();
            return;
        }
        // A null result means creation failed; otherwise the new folder appears after relisting.
        DocumentFile newFolder = SafHelper.findOrCreateDirectory(this, currentDocument, name);
        if (newFolder == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.file_toast_makefolder_error), Toast.LENGTH_SHORT).show();
        } else {
            refreshList();
        }
    }

    /**
     * Sets up file storage selector.
     */
    private void setupStorageSpinner() {
        // Internal storage is always the first item. The removable item is added only when
        // SafHelper reports a volume, and then sits at position 1.
        final List<String> storages = new ArrayList<String>();
        storages.add(getString(R.string.file_storage_internal));
        // Add external storage if a removable volume is present.
        if (SafHelper.hasRemovableStorage(this)) {
            storages.add(getString(R.string.file_storage_sdcard));
        }

        // The integer resource is treated as an sp value and converted by spToPx below.
        int fontSize = getResources().getInteger(R.integer.export_spinner_text_size);
        StringListAdapter spinnerAdapter = new StringListAdapter(this);
        spinnerAdapter.setTextSize(spToPx(fontSize));
        spinnerAdapter.setItems(storages);
        storageSpinner.setAdapter(spinnerAdapter);

        storageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Matched by label text rather than position, against the same strings that
                // selectSpinnerItem compares.
                String selected = storageSpinner.getSelectedItem().toString();
                String internalName = getString(R.string.file_storage_internal);
                String sdcardName = getString(R.string.file_storage_sdcard);
                if (selected.equals(internalName)) {
                    selectInternalStorage(null);
                } else if (selected.equals(sdcardName)) {
                    selectRemovableStorage(null);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Shows up a list of internal file system.
     */
    private void listInternalFiles() {
        // Switch to root path if current path is not a directory.
        File curDirectory = new File(currentPath);
        if (!curDirectory.isDirectory()) {
            currentPath = rootPath;
            curDirectory = new File(currentPath);
        }

        // Disable upward directory navigation button in top-level directory of internal storage.
        if (currentPath.isEmpty() || currentPath.equals("/")) {
            // Only "" and "/" disable the up button, so up navigation can climb above rootPath.
            // From "/storage/emulated/0" it steps to "/storage/emulated" and on up to "/".
            dirUpButton.setEnabled(false);
        } else {
            dirUpButton.setEnabled(true);
        }

        // Set current path to text view.
        if (lastChars(currentPath, 1).equals("/")) {
            // "/" is appended only when missing, so "/" is shown as is while "/data" shows as
            // "/data/".
            currentPathText.setText(currentPath);
        } else {
            currentPathText.setText(currentPath + "/");
        }

        // List up current directory.
        File[] filesArray = curDirectory.listFiles();
        // listFiles returns null when the directory cannot be read; the list view is then left
        // without an adapter.
        if (filesArray == null) {
            fileListView.setAdapter(null);
        } else {
            // Filter files that doesn't match filter pattern.
            List<File> filtered = new ArrayList<File>();
            for (int i = 0; i < filesArray.length; ++i) {
                File f = filesArray[i];
                // Directories skip the extension filter, but any name starting with "." is
                // dropped, directories included.
                if ((f.isDirectory() || matchesFilter(f.getName())) && !isHiddenName(f.getName())) {
                    filtered.add(f);
                }
            }
            // Sort files.
            Collections.sort(filtered, fileComparator);
            // A File[] is built because FileListAdapter casts its objects array to File[].
            File[] files = filtered.toArray(new File[filtered.size()]);

            // Show file list.
            adapter = new FileListAdapter(this, files);
            fileListView.setAdapter(adapter);
        }
    }

    /**
     * Shows up a list of removable file system.
     */
    private void listDocumentFiles() {
        if (currentDocument == null) {
            // Clear list if document is null.
            fileListView.setAdapter(null);
            return;
        }

        // Disable upward directory navigation button in top-level directory of removable storage.
        if (currentDocument.getParentFile() == null) {
            // A document with no parent is treated as the top of the removable tree.
            dirUpButton.setEnabled(false);
        } else {
            dirUpButton.setEnabled(true);
        }

        // Set current path to text view.
        currentPathText.setText(SafHelper.getDocumentId(this, currentDocument));

        // List up current directory.
        StorageEntry[] children = new StorageEntry(currentDocument).getChildren();
        // The children were read through a fresh StorageEntry, so each listing queries the
        // document again. Each child then caches its name and directory flag for filtering,
        // sorting and the rows.
        List<StorageEntry> filtered = new ArrayList<StorageEntry>();
        for (StorageEntry entry : children) {
            String name = entry.getName();
            // Entries without a name are skipped before matchesFilter and isHiddenName, which both
            // call methods on the string.
            if (name == null) {
                continue;
            }
            if ((matchesFilter(name) || entry.isDirectory()) && !isHiddenName(name)) {
                filtered.add(entry);
            }
        }

        // Sort files.
        Collections.sort(filtered, documentComparator);

        // Show file list.
        adapter = new DocumentListAdapter(this, filtered.toArray(new StorageEntry[0]));
        // toArray(new StorageEntry[0]) yields a StorageEntry[] at runtime, which
        // DocumentListAdapter's cast requires.
        fileListView.setAdapter(adapter);
    }

    /**
     * Refreshes file list.
     */
    void refreshList() {
        // Each navigation ends here; the listing for the active storage rebuilds the adapter, the
        // path text and the up-button state.
        switch (storageType) {
            case Internal:
                listInternalFiles();
                break;
            case Removable:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    listDocumentFiles();
                }
                break;
        }
    }

    /**
     * Converts dp to pixel.
     */
    private int dpToPx(float dp) {
        // Truncates toward zero: for example, 40 dp at density 2.75 gives 110 px.
        return (int)(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Converts a dp value to sp.
     */
    private int spToPx(int sp) {
        // Multiplies by density and truncates, then divides by scaledDensity and truncates again.
        // With sp 14, density 2.0 and scaledDensity 2.0, the result is 28 / 2.0 = 14.
        return (int)((int)(sp * getResources().getDisplayMetrics().density) / getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Returns the last {@code numChars} characters from string.
     */
    private String lastChars(String string, int numChars) {
        // numChars is clamped to 0..length, so ("abc", 5) returns "abc" and ("", 1) returns "".
        if (numChars < 0) {
            numChars = 0;
        }
        if (numChars > string.length()) {
            numChars = string.length();
        }
        return string.substring(string.length() - numChars, string.length());
    }

    /**
     * Returns {@code true} if the file name is treated as hidden file.
     */
    private boolean isHiddenName(String name) {
        // Only a leading dot counts, so ".git" is hidden but "a.git" is not.
        return name.startsWith(".");
    }

    /**
     * Revokes SAF storage permission and switches to internal storage.
     */
    protected void revokeStoragePermission() {
        if (currentDocument == null) {
            return;
        }
        // Every persisted root whose URI string is a prefix of the current document's URI is
        // released, covering the tree the document was reached through.
        String removableUri = currentDocument.getUri().toString();
        for (Uri uri : SafHelper.getPersistedRootUris(this)) {
            if (removableUri.startsWith(uri.toString())) {
                SafHelper.releasePermission(this, uri);
            }
        }
        // Refresh current list.
        currentDocument = null;
        // currentDocument was cleared just above, so a later selectRemovableStorage asks for
        // access again.
        selectInternalStorage(null);
    }

    /**
     * Wraps a DocumentFile and caches its name, directory flag and children on first use, so
     * filtering, sorting and row drawing reuse one answer. Cached values are not refreshed if the
     * document changes afterwards.
     */
    protected class StorageEntry {
        private DocumentFile document;
        private String name;
        /**
         * Boxed so that null can mean the flag has not been read yet.
         */
        private Boolean directory;
        private StorageEntry[] children;

        public StorageEntry(DocumentFile file) {
            document = file;
        }

        public DocumentFile getDocument() {
            return document;
        }

        public String getName() {
            if (name == null) {
                name = document.getName();
            }
            return name;
        }

        public boolean isDirectory() {
            if (directory == null) {
                directory = document.isDirectory();
            }
            return directory;
        }

        /**
         * Each child is a new StorageEntry with empty caches.
         */
        public StorageEntry[] getChildren() {
            if (children == null) {
                DocumentFile[] docs = document.listFiles();
                children = new StorageEntry[docs.length];
                for (int i = 0; i < docs.length; ++i) {
                    children[i] = new StorageEntry(docs[i]);
                }
            }
            return children;
        }
    }

    private class FileListAdapter extends ArrayAdapter<Object> {
        LayoutInflater inflater;
        /**
         * Placeholder that the constructor replaces.
         */
        File[] files = new ArrayList<File>().toArray(new File[0]);
        @SuppressLint("ResourceType")
        public FileListAdapter(Context context, Object[] objects) {
            // The objects array must be a File[] at runtime for the cast below. getView is
            // overridden, so every row is inflated from file_item.
            super(context, R.id.filelistItem_text, objects);
            files = (File[])objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused and only their text is reset.
                convertView = inflater.inflate(R.layout.file_item, null);
            }
            TextView textView = convertView.findViewById(R.id.filelistItem_text);
            String text = files[position].getName();
            if (files[position].isDirectory()) {
                // Directories get a trailing "/" to tell them apart from files.
                text += "/";
            }
            textView.setText(text);
            return convertView;
        }
    }

    private class DocumentListAdapter extends ArrayAdapter<Object> {
        LayoutInflater inflater;
        StorageEntry[] entries;
        @SuppressLint("ResourceType")
        public DocumentListAdapter(Context context, Object[] objects) {
            super(context, R.id.filelistItem_text, objects);
            // Requires a StorageEntry[] at runtime, which listDocumentFiles supplies.
            entries = (StorageEntry[])objects;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.file_item, null);
            }
            TextView textView = convertView.findViewById(R.id.filelistItem_text);
            // Uses the entry's cached name and directory flag, so drawing a row needs no further
            // document queries once both are read.
            String text = entries[position].getName();
            if (entries[position].isDirectory()) {
                text += "/";
            }
            textView.setText(text);
            return convertView;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item casts rely on storageType matching the listing that built adapter.
            switch (storageType) {
                case Internal: {
                    File f = (File)adapter.getItem(position);
                    if (f.isDirectory()) {
                        // Entering a directory replaces currentPath with its path; files go to the
                        // subclass handler along with their list position.
                        currentPath = ((File)adapter.getItem(position)).getPath();
                        refreshList();
                    } else {
                        onInternalItemClicked(position);
                    }
                } break;
                case Removable: {
                    StorageEntry se = (StorageEntry)adapter.getItem(position);
                    DocumentFile doc = se.getDocument();
                    if (doc.isDirectory()) {
                        // Directories become the new current document; files go to the subclass
                        // handler, which can fetch the document with getDocumentAt.
                        currentDocument = doc;
                        refreshList();
                    } else {
                        onRemovableItemClicked(position);
                    }
                } break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filelist_buttonHome:
                selectInternalStorage(rootPath);
                break;
            case R.id.filelist_buttonDirup:
                switch (storageType) {
                    case Internal:
                        // getParent drops the last segment, so "/a/b" becomes "/a". The up button
                        // is disabled at "/", whose parent would be null.
                        currentPath = new File(currentPath).getParent();
                        break;
                    case Removable: {
                        DocumentFile parent = currentDocument.getParentFile();
                        // At the top of the tree the parent is null and the current document is
                        // kept, so the list just refreshes.
                        if (parent != null) {
                            currentDocument = parent;
                        }
                    } break;
                    }
                refreshList();
                break;
            case R.id.filelist_buttonMakeDirectory:
                showCreateFolderDialog();
                break;
            case R.id.filelist_buttonOk:
                onOkClicked();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finish activity if there is no external storage.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The activity finishes before any view is set up when external storage is not
            // mounted.
            finish();
            return;
        }

        // Initialize views.
        setContentView(R.layout.activity_file);
        backupFilesContainer = findViewById(R.id.include_backupfiles);
        filenameContainer = findViewById(R.id.layoutFilename);

        homeButton = findViewById(R.id.filelist_buttonHome);
        homeButton.setOnClickListener(this);
        dirUpButton = findViewById(R.id.filelist_buttonDirup);
        dirUpButton.setOnClickListener(this);
        fileListView = findViewById(android.R.id.list);
        fileListView.setOnItemClickListener(itemClickListener);
        storageSpinner = findViewById(R.id.spinner_storages);
        currentPathText = findViewById(R.id.filelist_text_dir);
        includeBackupCheckBox = findViewById(R.id.checkBoxIncludeBackupFiles);
        includeBackupCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
            }
        });

        okButton = findViewById(R.id.filelist_buttonOk);
        okButton.setOnClickListener(this);
        makeDirectoryButton = findViewById(R.id.filelist_buttonMakeDirectory);
        makeDirectoryButton.setOnClickListener(this);

        // Add filename input box.
        filenameInput = new NoSuggestionEditText(this);
        // Width 0 with weight 1 makes the input fill the container's spare width.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        filenameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String name = filenameInput.getText().toString();
                // The OK button follows FileUtils.isValidName on every edit of the filename.
                okButton.setEnabled(FileUtils.isValidName(name));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        filenameContainer.addView(filenameInput, params);

        // Kitkat or older devices do not process SAF.
        if (!SafHelper.isLollipopOrLater()) {
            storageSpinner.setVisibility(View.GONE);
            // selectInternalStorage checks the spinner for null before touching it.
            storageSpinner = null;
        }

        FrameLayout footerLayout = findViewById(R.id.footer_container);

        // Process intent.
        final Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null) {
            setTitle(title);
        }
        // May be absent, leaving null, in which case every file passes matchesFilter.
        filterExtensions = intent.getStringArrayExtra("filter_extension");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setupStorageSpinner();
        }

        // Runs after the extras and the spinner are set up but before rootPath and fileComparator,
        // so overrides see both as null.
        onExtrasReady();

        // Must be set before any navigation, because selectInternalStorage and the listings fall
        // back to it.
        rootPath = Environment.getExternalStorageDirectory().toString();

        // Initialize file comparator.
        initFileComparator();

        // A saved directory takes precedence over the default_directory extra. Either string goes
        // through navigateTo, which tells a document URI from a plain path.
        if (savedInstanceState != null) {
            // Restore file name.
            if (filenameContainer.getVisibility() == View.VISIBLE) {
                String savedFilename = savedInstanceState.getString("state_filename");
                if (savedFilename != null) {
                    filenameInput.setText(savedFilename);
                }
            }
            // Restore instance state.
            String state = savedInstanceState.getString("state_directory");
            if (state == null) {
                selectInternalStorage(null);
            } else {
                // File chooser navigates to the restored directory.
                navigateTo(state);
            }
        } else {
            String targetDirectory = intent.getStringExtra("default_directory");
            if (targetDirectory == null) {
                selectInternalStorage(null);
            } else {
                navigateTo(targetDirectory);
            }
        }

        // Set initial focus.
        if (filenameContainer.getVisibility() == View.VISIBLE) {
            filenameInput.requestFocus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file, menu);
        MenuItem revokeItem = menu.findItem(R.id.revoke_permission);
        // The revoke item appears only when a removable volume exists; onPrepareOptionsMenu enables
        // it only on removable storage.
        if (SafHelper.isLollipopOrLater() && SafHelper.hasRemovableStorage(this)) {
            revokeItem.setVisible(true);
        } else {
            revokeItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Revoking SAF storage permission for SD card.
        if (id == R.id.revoke_permission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                revokeStoragePermission();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem revokeItem = menu.findItem(R.id.revoke_permission);
        // Evaluated each time the menu is prepared, so the item follows the current storage.
        revokeItem.setEnabled(storageType == StorageType.Removable);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save file name.
        if (filenameContainer.getVisibility() == View.VISIBLE) {
            outState.putString("state_filename", filenameInput.getText().toString());
        }
        // Save target directory.
        String target = "";
        // The saved value is the live cursor of the active storage, either a file path or a
        // document URI string, which is what navigateTo accepts on restore.
        if (storageType == StorageType.Internal) {
            target = currentPath;
        } else if (storageType == StorageType.Removable) {
            target = currentDocument.getUri().toString();
        } else {
            return;
        }
        outState.putString("state_directory", target);
    }

    /**
     * Returns {@code true} if backup files should be listed too.
     */
    protected boolean isBackupFilesIncluded() {
        // Read by matchesFilter on every listing; the checkbox's click listener relists, so
        // toggling takes effect at once.
        return includeBackupCheckBox.isChecked();
    }

    /**
     * Initializes file comparison function.
     */
    void initFileComparator() {
        // Applies the same directory-first, case-insensitive order as documentComparator to File
        // items, calling isDirectory on both files in each comparison.
        fileComparator = new Comparator<Object>() {
            @Override
            public int compare(Object object1, Object object2) {
                File f1 = (File)object1;
                File f2 = (File)object2;
                // Directories come first.
                int folder1 = f1.isDirectory() ? -0x10000 : 0;
                int folder2 = f2.isDirectory() ? -0x10000 : 0;
                int nameBias = f1.getName().compareToIgnoreCase(f2.getName());
                return folder1 - folder2 + nameBias;
            }
        };
    }
}
