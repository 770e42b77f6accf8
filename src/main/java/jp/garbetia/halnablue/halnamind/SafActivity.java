/*
 * Lets activities read and write documents through the Storage Access Framework, waiting for the
 * user to grant access first. Each async method checks access with SafHelper. With access it does
 * the work at once and calls the callback before returning; otherwise it queues a PendingAction
 * and starts at most one access request. When the result with request code 3001 arrives,
 * onActivityResult persists the grant and runs every queued action, or runs them with null on
 * refusal. The queue and the outstanding-request flag are fields shared by all these methods.
 */
package jp.garbetia.halnablue.halnamind;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A subclass that overrides onActivityResult must call super, or the queued actions never run and
 * the request flag stays set.
 */
public abstract class SafActivity extends AppCompatActivity
{
    /**
     * Every action queued while a request is outstanding runs once the result arrives, with the
     * granted root or with null. The result takes them and leaves an empty list.
     */
    private List<PendingAction> pendingActions = new ArrayList<>();
    /**
     * Keeps only one access request outstanding at a time. It is reset by the request's result.
     */
    private boolean permissionRequested = false;

    /**
     * rootDoc is the granted tree or null; the actions built in this class ignore it and repeat
     * their own work with the arguments they captured.
     */
    private interface PendingAction
    {
        void run(DocumentFile rootDoc);
    }

    public interface RootCallback
    {
        void onResult(DocumentFile rootDoc);
    }

    public interface FileCallback
    {
        void onResult(DocumentFile file);
    }

    public interface BytesCallback
    {
        void onLoaded(DocumentFile file, byte[] bytes);
    }

    public interface OutputStreamCallback
    {
        void onReady(OutputStream outputStream);
    }

    /**
     * Access is checked on dirUriString treated as a single document URI. The stream is handed to
     * the callback and nothing here closes it, so the callback owns it; it is null when SafHelper
     * cannot open it.
     */
    public void openOutputStreamAsync(
            final String dirUriString,
            final String filenameWithExt,
            final OutputStreamCallback callback
    )
    {
        if (SafHelper.hasAccessToUriString(SafActivity.this, dirUriString)) {
            OutputStream os = SafHelper.openOutputStreamFromUri(SafActivity.this, dirUriString, filenameWithExt);
            if (callback != null) {
                callback.onReady(os);
            }
        }
        else
        {
            pendingActions.add(new PendingAction() {
                @Override
                public void run(DocumentFile rootDoc) {
                    if (SafActivity.this == null)
                    {
                        callback.onReady(null);
                        return;
                    }
                    OutputStream os = SafHelper.openOutputStreamFromUri(SafActivity.this, dirUriString, filenameWithExt);
                    if (callback != null)
                    {
                        callback.onReady(os);
                    }
                }
            });
            startStorageAccessRequest();
        }
    }

    /**
     * The file is created or replaced under dir, and the callback receives the written file or
     * null from SafHelper.writeFile.
     */
    public void writeFileAsync(
            final DocumentFile dir,
            final String filename,
            final byte[] data,
            final FileCallback callback
    ) {
        if (SafHelper.hasPermission(this, dir)) {
            DocumentFile file = SafHelper.writeFile(this, dir, filename, data);
            if (callback != null) {
                callback.onResult(file);
            }
        } else {
            pendingActions.add(new PendingAction() {
                @Override
                public void run(DocumentFile rootDoc) {
                    // Runs after a refusal too, so the callback then gets whatever writeFile
                    // returns without access.
                    DocumentFile file = SafHelper.writeFile(SafActivity.this, dir, filename, data);
                    if (callback != null) {
                        callback.onResult(file);
                    }
                }
            });
            startStorageAccessRequest();
        }
    }
    /**
     * Overwrites an existing document rather than creating one; the callback receives the same
     * file on success or null.
     */
    public void writeBytesAsync(
            final DocumentFile file,
            final byte[] data,
            final FileCallback callback
    ) {
        if (SafHelper.hasPermission(this, file)) {
            DocumentFile ret = SafHelper.writeBytes(this, file, data);
            if (callback != null) {
                callback.onResult(ret);
            }
        } else {
            pendingActions.add(new PendingAction() {
                @Override
                public void run(DocumentFile rootDoc) {
                    DocumentFile ret = SafHelper.writeBytes(SafActivity.this, file, data);
                    if (callback != null) {
                        callback.onResult(ret);
                    }
                }
            });
            startStorageAccessRequest();
        }
    }

    /**
     * The callback gets the file back with its bytes, so one callback can serve several reads;
     * bytes is null when reading fails.
     */
    public void readFileAsync(
            final DocumentFile file,
            final BytesCallback callback
    )
    {
        if (SafHelper.hasPermission(this, file))
        {
            byte[] bytes = SafHelper.readBytes(this, file);
            if (callback != null)
            {
                callback.onLoaded(file, bytes);
            }
        }
        else
        {
            pendingActions.add(new PendingAction()
            {
                @Override
                public void run(DocumentFile rootDoc)
                {
                    byte[] bytes = SafHelper.readBytes(SafActivity.this, file);
                    if (callback != null)
                    {
                        callback.onLoaded(file, bytes);
                    }
                }
            });
            startStorageAccessRequest();
        }
    }

    /**
     * Three outcomes: null at once when no removable storage is found, the first existing
     * persisted root at once, or, after a request, the root looked up again.
     */
    public void requestRootAsync(final RootCallback callback)
    {
        if (!SafHelper.hasRemovableStorage(this))
        {
            callback.onResult(null);
            return;
        }
        DocumentFile dir = SafHelper.findPersistedRoot(this);
        if (dir != null)
        {
            callback.onResult(dir);
        }
        else
        {
            pendingActions.add(new PendingAction()
            {
                @Override
                public void run(DocumentFile rootDoc)
                {
                    // By now takePersistablePermission has stored the new grant, so this lookup
                    // finds it; after a refusal the same lookup that failed before runs again.
                    DocumentFile root = SafHelper.findPersistedRoot(SafActivity.this);
                    if (callback != null)
                    {
                        callback.onResult(root);
                    }
                }
            });
            startStorageAccessRequest();
        }
    }

    public boolean isStorageAccessRequestPending()
    {
        return permissionRequested;
    }

    /**
     * A second caller while a request is pending only adds to the queue. The flag is set whether
     * or not requestStorageAccess started an activity, and only a 3001 result clears it.
     */
    private void startStorageAccessRequest()
    {
        if (!permissionRequested)
        {
            SafHelper.requestStorageAccess(this);
            permissionRequested = true;
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the access request's result takes the queue. Actions queued while it runs wait for
        // a new request, and results with other request codes leave the queue as it is.
        List<PendingAction> actions = pendingActions;
        if (requestCode == 3001)
        {
            pendingActions = new ArrayList<>();
            permissionRequested = false;
        }
        if (resultCode == RESULT_OK)
        {
            if (requestCode == 3001)
            {
                // The grant is persisted before any action runs, so the hasPermission and
                // findPersistedRoot calls inside the actions already see it and it is kept across
                // restarts.
                SafHelper.takePersistablePermission(getApplicationContext(), data);

                for (PendingAction action : actions)
                {
                    // Builds the tree DocumentFile of the folder the user picked, as received in
                    // the result intent.
                    DocumentFile grantedRoot = DocumentFile.fromTreeUri(SafActivity.this, data.getData());
                    action.run(grantedRoot);
                }
            }
        }
        else
        {
            if (requestCode == 3001)
            {
                for (PendingAction action : actions)
                {
                    // On refusal or cancel every action still runs, with null, so each waiting
                    // callback is answered.
                    action.run(null);
                }
            }
        }
    }
}
