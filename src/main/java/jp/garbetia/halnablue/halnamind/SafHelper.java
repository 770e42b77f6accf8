/*
 * Static helpers around the Storage Access Framework for a removable volume: finding the volume,
 * asking for and persisting tree access, checking access, turning document URIs back into
 * DocumentFile objects, and reading, writing and copying bytes. Access is asked for with request
 * code 3001; SafActivity handles that result by calling takePersistablePermission, and later
 * checks compare URIs against the persisted grants. Exceptions during I/O are caught, their stack
 * trace is printed, and the caller sees null or false. The write helpers accept only directories
 * from the externalstorage documents provider and create missing files with a null MIME type.
 */
package jp.garbetia.halnablue.halnamind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SafHelper
{
	/**
	 * API 24 and up; requestStorageAccess uses this to choose requestSdCardAccess, which calls
	 * getStorageVolumes.
	 */
	public static boolean isNougatOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isLollipopOrLater()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * API 21 to 23 inclusive, e.g. 23 gives true and 24 gives false; these levels get the
	 * tree-picker dialog instead.
	 */
	public static boolean isLollipop()
	{
		return Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
	}

	/**
	 * Plain prefix test on the string; null gives false.
	 */
	public static boolean isExternalStorageTreeUri(String folderUri)
	{
		if (folderUri == null)
			return false;

		return folderUri.startsWith("content://com.android.externalstorage.documents/tree");
	}

	/**
	 * getSdCardRootPaths lists one entry per removable app files directory, so any entry means
	 * removable storage is present.
	 */
	public static boolean hasRemovableStorage(Context context)
	{
		return getSdCardRootPaths(context).size() > 0;
	}

	public static boolean hasAccessToUriString(Context context, String uriString)
	{
		return hasAccessToUri(context, Uri.parse(uriString));
	}

	/**
	 * fromSingleUri wraps the URI without walking a tree before the permission check.
	 */
	public static boolean hasAccessToUri(Context context, Uri uri)
	{
		return hasPermission(context, DocumentFile.fromSingleUri(context, uri));
	}

	private static boolean isExternalStorageProvider(DocumentFile dir)
	{
		return "com.android.externalstorage.documents".equals(dir.getUri().getAuthority());
	}

	public static boolean hasPermission(Context context, DocumentFile subfolder)
	{
		if (context == null)
		{
			return false;
		}
		if (subfolder.canWrite())
		{
			return true;
		}
		Uri subfolderUri = subfolder.getUri();
		for (UriPermission uriPermission : context.getContentResolver().getPersistedUriPermissions())
		{
			String path = subfolderUri.toString();
			String rootUri = uriPermission.getUri().toString();
			if (path.startsWith(rootUri))
			{
				return true;
			}
		}
		return false;
	}

	public static void releasePermission(Context context, Uri rootUri)
	{
		// Gives up both read and write access on the persisted grant in one call.
		context.getContentResolver().releasePersistableUriPermission(rootUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	/**
	 * Null when the URI is not a document URI, e.g. a plain tree URI or a file URI.
	 */
	public static String getDocumentId(Context context, DocumentFile sourceFile)
	{
		Uri sourceFileUri = sourceFile.getUri();
		String documentId = null;
		boolean isDocumentUri = DocumentsContract.isDocumentUri(context, sourceFileUri);
		if (isDocumentUri)
		{
			documentId = DocumentsContract.getDocumentId(sourceFileUri);
		}
		return documentId;
	}

	/**
	 * Each removable app-specific files directory is cut just before "/Android/data", e.g.
	 * "/storage/sdcard1/Android/data/app/files" gives "/storage/sdcard1". Null entries are
	 * skipped; no removable volume gives an empty list.
	 */
	public static List<String> getSdCardRootPaths(Context context)
	{
		List<String> results = new ArrayList<String>();
		for (File f : context.getExternalFilesDirs(null))
		{
			if (f != null && Environment.isExternalStorageRemovable(f))
			{
				String applicationSpecificAbsolutePath = null;
				try {
					// The canonical path resolves symbolic links; if that fails the absolute path
					// is used instead.
					applicationSpecificAbsolutePath = f.getCanonicalPath();
				} catch (IOException e) {
					applicationSpecificAbsolutePath = f.getAbsolutePath();
				}
				int index = applicationSpecificAbsolutePath.indexOf("/Android/data");
				if (index < 0) {
					// unexpected layout of the external files dir
					return null;
				} else {
					String rootPath = applicationSpecificAbsolutePath.substring(0, index);
					results.add(rootPath);
				}
			}
		}
		return results;
	}

	/**
	 * Keeps only grants whose tree still exists, in the order the resolver lists them.
	 */
	public static List<Uri> getPersistedRootUris(Context context)
	{
		List<Uri> rootUris = new ArrayList<>();
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions())
		{
			Uri rootUri = permission.getUri();
			DocumentFile rootDoc = DocumentFile.fromTreeUri(context, rootUri);
			if (rootDoc.exists())
			{
				rootUris.add(rootUri);
			}
		}
		return rootUris;
	}

	/**
	 * Returns the first persisted grant whose tree still exists, or null if none does.
	 */
	public static DocumentFile findPersistedRoot(Context context)
	{
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions())
		{
			Uri rootUri = permission.getUri();
			DocumentFile rootDoc = DocumentFile.fromTreeUri(context, rootUri);
			if (rootDoc.exists())
			{
				return rootDoc;
			}
		}
		return null;
	}

	public static void takePersistablePermission(Context context, Intent intent)
	{
		Uri rootUri = intent.getData();
		// Only the read and write bits of the result intent are kept, e.g. read | write |
		// persistable gives read | write, since only those are accepted for persisting.
		int takeFlags = intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		context.getContentResolver().takePersistableUriPermission(rootUri, takeFlags);
	}

	private static void requestSdCardAccess(final Activity activity)
	{
		StorageManager storageManager = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
		StorageVolume anotherStorageVolume = null;
		// When several non-primary volumes exist, the last one in list order is used; with none,
		// no activity is started.
		for (StorageVolume storageVolume: storageManager.getStorageVolumes())
		{
			if (!storageVolume.isPrimary())
			{
				anotherStorageVolume = storageVolume;
			}
		}
		if (anotherStorageVolume != null)
		{
			// Both ask for access to the whole volume. Android 10 and later refuse the access
			// intent, so the tree picker opened at the volume is asked there.
			Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? anotherStorageVolume.createOpenDocumentTreeIntent()
					: anotherStorageVolume.createAccessIntent(null);
			// 3001 is the request code handled in SafActivity.onActivityResult
			activity.startActivityForResult(intent, 3001);
		}
	}

	/**
	 * Not cancelable, so the dialog closes only through OK, and OK always opens the tree picker
	 * whose result comes back as 3001.
	 */
	private static void showLollipopDialog(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.safhelper_lollipop_message).setPositiveButton(activity.getString(R.string.file_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				activity.startActivityForResult(intent, 3001);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Below API 21 nothing is started.
	 */
	public static void requestStorageAccess(Activity activity)
	{
		if (isNougatOrLater())
		{
			SafHelper.requestSdCardAccess(activity);
		}
		else if (SafHelper.isLollipop())
		{
			SafHelper.showLollipopDialog(activity);
		}
	}

	/**
	 * Null when the document is not writable or the resolver throws while opening it; the caller
	 * owns and must close the stream.
	 */
	public static OutputStream openOutputStream(Context context, DocumentFile file)
	{
		if (!file.canWrite())
		{
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		
		OutputStream stream = null;
		try
		{
			stream = resolver.openOutputStream(file.getUri());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return stream;
	}

	/**
	 * The decoded path is split on ":". A document URI path
	 * "/tree/primary:Music/document/primary:Music/a/b" gives token[1] "Music/document/primary" and
	 * token[2] "Music/a/b"; "Music" matches at index 0 and is skipped, leaving "a" and "b" to find
	 * under the tree root.
	 */
	public static DocumentFile findFileFromUri(Context context, Uri startUri)
	{
		DocumentFile dir = DocumentFile.fromTreeUri(context, startUri);
		if (dir == null)
		{
			return null;
		}
		String startPath = startUri.getPath();
		String[] token = startPath.split(":");
		if (token.length == 2)
		{
			// tree URI
			return dir;
		}
		// A path without a colon has one token and cannot be resolved.
		if (token.length < 3)
		{
			return null;
		}
		String targetPath = token[2];
		token = token[1].split("/");
		String[] target = targetPath.split("/");
		List<String> newPath = new ArrayList<>();
		for (int i = 0; i < target.length; i++)
		{
			// Elements are compared only at the same index, so a match anywhere else is still kept
			// as a step to walk.
			if (i < token.length && token[i].equals(target[i]))
			{
				// skip this element;
			}
			else
			{
				newPath.add(target[i]);
			}
		}
		for (int i = 0; i < newPath.size(); i++)
		{
			// Each name is looked up in the directory found so far; any missing step makes the
			// whole result null.
			dir = dir.findFile(newPath.get(i));
			if (dir == null)
			{
				return null;
			}
		}
		return dir;
	}

	public static OutputStream openOutputStreamForChild(Context context, DocumentFile dir, String fileName)
	{
		DocumentFile file = null;
		if (dir == null || !isExternalStorageProvider(dir))
		{
			return null;
		}
		if (!dir.isDirectory())
		{
			return null;
		}
		if (!dir.canWrite())
		{
			return null;
		}

		// An existing entry is reused; otherwise a new one is created with a null MIME type, and
		// createFile may itself return null.
		if ((file = dir.findFile(fileName)) == null)
		{
			file = dir.createFile(null, fileName);
		}
		else
		{
			if (!file.canWrite())
			{
				return null;
			}
		}
		if (file == null)
		{
			return null;
		}
		return openOutputStream(context, file);
	}

	/**
	 * A base URI that cannot be resolved gives null from findFileFromUri, which
	 * openOutputStreamForChild turns into a null stream.
	 */
	public static OutputStream openOutputStreamFromUri(Context context, String baseUri, String fileName)
	{
		DocumentFile baseDir = findFileFromUri(context, Uri.parse(baseUri));
		return openOutputStreamForChild(context, baseDir, fileName);
	}

	/**
	 * Returns the same DocumentFile on success, or null when it is null, not writable, or the open
	 * or write throws; the stream is closed in every case that opened it.
	 */
	public static DocumentFile writeBytes(Context context, DocumentFile file, byte[] data)
	{
		if (file == null)
		{
			return null;
		}
		if (!file.canWrite())
		{
			return null;
		}
		ContentResolver resolver = context.getContentResolver();
		
		OutputStream stream = null;
		try
		{
			stream = resolver.openOutputStream(file.getUri());
			stream.write(data);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if (stream != null)
			{
				try {
					stream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return file;
	}

	/**
	 * Applies the same directory checks as openOutputStreamForChild, then writes through
	 * writeBytes, so the result is the written file or null.
	 */
	public static DocumentFile writeFile(Context context, DocumentFile baseDir, String fileName, byte[] data)
	{
		DocumentFile file = null;
		if (!isExternalStorageProvider(baseDir))
		{
			return null;
		}
		if (!baseDir.isDirectory())
		{
			return null;
		}
		if (!baseDir.canWrite())
		{
			return null;
		}

		if ((file = baseDir.findFile(fileName)) == null)
		{
			file = baseDir.createFile(null, fileName);
		}
		else
		{
			if (!file.canWrite())
			{
				return null;
			}
		}
		if (file == null)
		{
			return null;
		}
		return writeBytes(context, file, data);
	}

	/**
	 * False when either stream cannot be opened, closing the input if it was already opened, or
	 * when reading or writing fails.
	 */
	public static boolean copyFile(Context context, DocumentFile fromFile, DocumentFile toFile)
	{
        InputStream istream = null;
        OutputStream ostream = null;
        try
        {
            istream = context.getContentResolver().openInputStream(fromFile.getUri());
            ostream = context.getContentResolver().openOutputStream(toFile.getUri());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (istream != null)
            {
                try {
                    istream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return false;
        }
		BufferedInputStream bis = new BufferedInputStream(istream);
		BufferedOutputStream bos = new BufferedOutputStream(ostream);
		try
		{
			int ch;
			// Copies one byte per call, with the buffered streams keeping the resolver streams
			// from being hit for each byte.
			while ((ch = bis.read()) != -1)
			{
				bos.write(ch);
			}
			bos.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			try
			{
				bis.close();
				bos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Null on any failure, including a failed open.
	 */
	public static byte[] readBytes(Context context, DocumentFile file)
	{
		Uri uri = file.getUri();
		byte[] bytes = null; 
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		InputStream input = null;
		// Reads in 1024-byte chunks and appends only the count read, e.g. a 2500-byte file gives
		// 1024, 1024 and 452, then -1 ends the loop.
		byte[] buffer = new byte[1024];
		try
		{
			input = context.getContentResolver().openInputStream(uri);
			while(true)
			{
				int result = input.read(buffer);
				if (result < 0)
				{
					break;
				}
				stream.write(buffer, 0, result);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		bytes = stream.toByteArray();
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * The copy is placed in the parent of the re-resolved document, which only a tree-walked
	 * DocumentFile provides.
	 */
	public static DocumentFile copyToSibling(Context context, DocumentFile sourceDoc, String copyName)
	{
        // sourceDoc is resolved again from its URI. The result is null when that URI cannot be
        // walked.
        DocumentFile resolvedSource = resolveDocumentFile(context, sourceDoc);
        if (resolvedSource == null)
        {
            return null;
        }
        DocumentFile parentDir = resolvedSource.getParentFile();
        if (parentDir == null)
        {
            return null;
        }
		DocumentFile copyDoc = parentDir.findFile(copyName);
		if (copyDoc != null)
		{
			// An existing entry with copyName is overwritten only if it is a writable file; a
			// directory or read-only file gives null.
			if (copyDoc.isDirectory() || !copyDoc.canWrite())
			{
				return null;
			}
		}
		else
		{
			copyDoc = parentDir.createFile(null, copyName);
            if (copyDoc == null)
            {
                return null;
            }
		}
        // The new or existing entry is returned only after sourceDoc's content has been copied into
        // it. A failed copy returns null even if the entry was just created.
        if (!copyFile(context, sourceDoc, copyDoc))
        {
            return null;
        }
		return copyDoc;
	}

    /**
     * Returns an existing directory of that name, null when the name is taken by a file, or a
     * newly created directory.
     */
    public static DocumentFile findOrCreateDirectory(Context context, DocumentFile parentDir, String name)
    {
        if (!isExternalStorageProvider(parentDir))
        {
            return null;
        }
        if (!parentDir.isDirectory())
        {
            return null;
        }
        if (!parentDir.canWrite())
        {
            return null;
        }

        DocumentFile child = parentDir.findFile(name);
        if (child != null)
        {
            if (child.isDirectory())
            {
                return child;
            }
            return null;
        }
        else
        {
            child = parentDir.createDirectory(name);
            if (child == null)
            {
                return null;
            }
            return child;
        }
    }

	/**
	 * Walks from the tree root by name through findFileFromUri, so the result comes from findFile
	 * and can report its parent.
	 */
	public static DocumentFile resolveDocumentFile(Context context, DocumentFile docFile)
    {
        Uri docFileUri = docFile.getUri();
        return findFileFromUri(context, docFileUri);
    }

    /**
     * E.g. file "b" in folder "a" under a tree root gives [root URI string, "a", "b"].
     */
    public static ArrayList<String> getPathSegments(DocumentFile startDoc)
    {
        // The loop walks getParentFile() until it returns null, inserting at index 0 each time. The list
        // therefore starts with the URI string of the last document reached, followed by the names
        // collected on the way, ending with startDoc's.
        ArrayList<String> result = new ArrayList<>();
        DocumentFile doc = startDoc;
        while (true)
        {
            DocumentFile parent = doc.getParentFile();
            if (parent != null)
            {
                String name = doc.getName();
                result.add(0, name);
                doc = doc.getParentFile();
            }
            else
            {
                result.add(0, doc.getUri().toString());
                break;
            }
        }
        return result;
    }
}
