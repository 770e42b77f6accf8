/*
 * Routes file operations on a path string that is either a plain filesystem path or a string that
 * SafHelper.isExternalStorageTreeUri accepts as a document URI. Plain paths go straight to java.io
 * and finish before the method returns. Document URIs go through DocumentFile, and reading and
 * writing hand off to asynchronous methods of SafActivity, which needs the Context given to the
 * constructor to be a SafActivity. Results come back through the nested callbacks, where a null
 * argument means failure and a FileInfo carries the resulting path and modification time.
 */
package jp.garbetia.halnablue.halnamind;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;

public class FileUtils {
    /**
     * Used for content resolution and DocumentFile lookups; the read and write methods also test
     * it with instanceof SafActivity and report failure through the callback when it is any other
     * kind of Context.
     */
    private Context context;

    public FileUtils(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Takes the text after the last dot of the name part, so "dir/archive.tar.gz" gives "gz" and
     * ".bashrc" gives "bashrc". A name without a dot, such as "README", gives "", and so does
     * "a.", where the substring starts at the end.
     */
    public static String getExtension(@NonNull String filepath) {
        String filename = getFileName(filepath);
        int i;
        // Scans from the end so only the last dot counts; the loop leaves i at -1 when there is no
        // dot.
        for (i = filename.length() - 1; i >= 0; i--) {
            if (filename.charAt(i) == '.')
                break;
        }
        if (i < 0 || i == filename.length()) {
            return "";
        }
        else {
            return filename.substring(i + 1, filename.length());
        }
    }

    /**
     * Cuts the name part before its last dot, so "dir/archive.tar.gz" gives "archive.tar". A name
     * without a dot is returned whole, and ".bashrc" gives "".
     */
    public static String getBaseName(@NonNull String filepath) {
        String filename = getFileName(filepath);
        int i;
        for (i = filename.length() - 1; i >= 0; i--) {
            if (filename.charAt(i) == '.')
                break;
        }
        if (i < 0) {
            return filename;
        }
        else {
            return filename.substring(0, i);
        }
    }

    /**
     * For a document URI the string is percent-decoded first, and the cut falls after the last '/'
     * or ':'. Decoding turns escaped separators such as "%2F" and "%3A" back into cut points, so
     * ".../document/primary%3ADocs%2Fnote.txt" gives "note.txt". A plain path is cut only after
     * the last '/', so "a/b/" gives "" and "name" with no slash is returned as it is.
     */
    public static String getFileName(@NonNull String filepath) {
        int i;
        if (isDocumentUri(filepath)) {
            filepath = Uri.decode(filepath);
            i = filepath.length() - 1;
            while (i >= 0) {
                char ch = filepath.charAt(i);
                if (ch == '/' || ch == ':')
                    break;
                i--;
            }
        }
        else {
            for (i = filepath.length() - 1; i >= 0; i--) {
                if (filepath.charAt(i) == '/')
                    break;
            }
        }

        if (i < 0) {
            return filepath;
        }
        else if (i == filepath.length()) {
            return "";
        }
        else {
            return filepath.substring(i + 1, filepath.length());
        }
    }

    /**
     * Plain paths come back unchanged. For a document URI the result comes from
     * SafHelper.getDocumentId on KitKat and later, and on older releases it is "".
     */
    public static String getRealPath(@NonNull Context context, @NonNull String path) {
        if (isDocumentUri(path)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(path));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return SafHelper.getDocumentId(context, documentFile);
            }
            else {
                return "";
            }
        }
        else {
            return path;
        }
    }

    /**
     * Rejects the empty string and any name that contains '/', a NUL character or a newline, so
     * "notes.txt" passes while "a/b" and "" fail. Every other character is accepted, including "."
     * and "..".
     */
    static boolean isValidName(@NonNull String name) {
        //noinspection SimplifiableIfStatement
        if (name.length() == 0)
            return false;

        if (name.indexOf("/") >= 0)
            return false;

        if (name.indexOf("\0") >= 0)
            return false;

        if (name.indexOf("\n") >= 0)
            return false;

        return true;
    }

    /**
     * Each document-URI branch of openOutputStream, writeText, writeString and readText checks
     * this first and reports null through its callback when it is false.
     */
    public static boolean hasDocumentAccess() {
        return SafHelper.isLollipopOrLater();
    }

    /**
     * A document URI is wrapped with fromSingleUri; a plain path is tested as a java.io.File.
     */
    public static boolean isDirectory(@NonNull Context context, @NonNull String dir) {
        if (isDocumentUri(dir)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(dir));
            return documentFile.isDirectory();
        }
        else {
            return new File(dir).isDirectory();
        }
    }

    public static boolean isDocumentUri(@NonNull String path) {
        return SafHelper.isExternalStorageTreeUri(path);
    }

    /**
     * A document directory is resolved through SafHelper.findFileFromUri, and a null result counts
     * as not existing; the child is then looked up by name. A plain directory and the name are
     * joined with "/".
     */
    public static boolean existsIn(@NonNull Context context, @NonNull String dir, @NonNull String name) {
        if (isDocumentUri(dir)) {
            DocumentFile documentFile = SafHelper.findFileFromUri(context, Uri.parse(dir));
            return documentFile != null && documentFile.findFile(name) != null;
        }
        else {
            return new File(dir + "/" + name).exists();
        }
    }

    public static boolean exists(@NonNull Context context, @NonNull String path) {
        if (isDocumentUri(path)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(path));
            return documentFile.exists();
        }
        else {
            return new File(path).exists();
        }
    }

    /**
     * Both DocumentFile.lastModified and File.lastModified give milliseconds since the epoch, with
     * 0 when the value cannot be read.
     */
    public static long lastModified(@NonNull Context context, @NonNull String path) {
        if (isDocumentUri(path)) {
            DocumentFile documentFile = DocumentFile.fromSingleUri(context, Uri.parse(path));
            return documentFile.lastModified();
        }
        else {
            return new File(path).lastModified();
        }
    }

    /**
     * Writes a copy named name into the same directory as the source and returns whether it
     * succeeded.
     */
    public boolean copyFile(@NonNull String srcPath, @NonNull String name) {
        if (isDocumentUri(srcPath)) {
            DocumentFile srcDocument = DocumentFile.fromSingleUri(context, Uri.parse(srcPath));
            // Success here means only that copyToSibling returned a non-null document.
            return SafHelper.copyToSibling(context, srcDocument, name) != null;
        }
        else {
            File oldFile = new File(srcPath);
            // The destination is the source's parent joined with name, so copying "/d/a.txt" with
            // "b.txt" writes "/d/b.txt". An existing file there is truncated by FileOutputStream
            // and overwritten.
            String destPath = oldFile.getParent() + "/" + name;
            File newFile = new File(destPath);

            FileChannel in = null;
            FileChannel out = null;
            try {
                in = (new FileInputStream(oldFile)).getChannel();
                out = (new FileOutputStream(newFile)).getChannel();
                // Asks the channel to transfer the whole source, from offset 0 through in.size(),
                // in a single call.
                in.transferTo(0, in.size(), out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Each channel is closed on its own, so a failure closing one still lets the other
                // close; errors from close do not change the return value.
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (out != null)
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            return true;
        }
    }

    public static InputStream openInputStream(@NonNull Context context, @NonNull String path) {
        Uri uri;
        if (isDocumentUri(path)) {
            uri = Uri.parse(path);
        }
        else {
            uri = Uri.fromFile(new File(path));
        }

        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The bytes are never inspected. readText calls this only when its caller passed no charset.
     */
    public static String getDefaultCharset(byte[] data) {
        // 常にASCIIと推定する
        return "US-ASCII";
    }

    /**
     * Reads the whole local file into memory in 1024-byte chunks and returns null on any I/O
     * error. Both streams are closed in the finally block even when the read fails.
     */
    private byte[] readBytes(String path) {
        FileInputStream istr = null;
        ByteArrayOutputStream ostr = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int size;

        try {
            istr = new FileInputStream(path);
            for (;;) {
                // read returns -1 at end of file, which ends the loop; a zero-length read just
                // writes nothing and reads again.
                size = istr.read(buf);
                if (size < 0)
                    break;
                ostr.write(buf, 0, size);
            }
            return ostr.toByteArray();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (istr != null)
                try {
                    istr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            try {
                ostr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when the JVM does not know the charset name, and every caller treats that as a
     * read failure.
     */
    private String decodeText(byte[] bytes, String charset) {
        String wkdoc;
        try {
            wkdoc = new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // 先頭のBOMを消す
        if ("UTF-8".equalsIgnoreCase(charset) && wkdoc.length() > 0 && wkdoc.codePointAt(0) == 0xfeff) {
            wkdoc = wkdoc.substring(1, wkdoc.length());
        }

        return wkdoc;
    }

    /**
     * Writes the whole string to a local file and reports through callback. A null charset means
     * UTF-8.
     */
    private void writeTextFile(@NonNull String path, @NonNull String data, @Nullable String charset, @Nullable InfoCallback callback) {
        if (charset == null)
            charset = "UTF-8";

        //保存先のディレクトリが存在しなかったら作る
        File folder = new File(path).getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }

        BufferedWriter writer = null;
        FileOutputStream ostream = null;
        try {
            ostream = new FileOutputStream(path);
            OutputStreamWriter ostr = new OutputStreamWriter(ostream, charset);
            writer = new BufferedWriter(ostr);
            writer.write(data);
            // The flush writes the buffered text out, so a write error is reported as failure.
            writer.flush();
        } catch (IOException e) {
            // On a write error with a callback, the callback gets null and returns early, so it
            // never also gets a FileInfo. Without a callback the error is dropped.
            if (callback != null) {
                callback.onInfo(null);
                return;
            }
        } finally {
            // Errors from close are ignored. Without a writer, the opened stream is closed alone.
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                }
            else if (ostream != null)
                try {
                    ostream.close();
                } catch (IOException e) {
                }
        }

        // The modification time is read only after the finally block has closed the writer, so it
        // reflects the data just written.
        if (callback != null) {
            FileInfo f = new FileInfo();
            File file = new File(path);
            f.path = path;
            f.lastModified = file.lastModified();
            callback.onInfo(f);
        }
    }

    /**
     * Delivers a stream for the file name inside dirPath through callback. For a document URI the
     * stream comes later from SafActivity.openOutputStreamAsync, while for a plain path the
     * callback runs before this method returns.
     */
    public void openOutputStream(@NonNull final String dirPath,
                         @NonNull String name,
                         @Nullable final OutputStreamCallback callback) {
        if (isDocumentUri(dirPath)) {
            if (!hasDocumentAccess()) {
                if (callback != null) {
                    callback.onStream(null);
                }
                return;
            }

            if ((context instanceof SafActivity)) {
                SafActivity.OutputStreamCallback outStreamCallback = new SafActivity.OutputStreamCallback() {
                    @Override
                    public void onReady(OutputStream outputStream) {
                        if (callback != null) {
                            callback.onStream(outputStream);
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((SafActivity) context).openOutputStreamAsync(dirPath, name, outStreamCallback);
                }
            }
            else {
                if (callback != null) {
                    callback.onStream(null);
                }
            }
        }
        else {
            FileOutputStream outStream;
            try {
                // Creates the file, or truncates an existing one. The stream is handed to the
                // callback open, so closing it is the callback's job.
                outStream = new FileOutputStream(dirPath + File.separator + name);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onStream(null);
                }
                return;
            }

            if (callback != null) {
                callback.onStream(outStream);
            }
        }
    }

    /**
     * Writes data as a file named name inside the directory dirPath and reports a FileInfo for the
     * result. The document-URI path sends the encoded bytes to SafActivity.writeFileAsync, and a
     * plain path is written synchronously through writeTextFile.
     */
    public void writeText(@NonNull final String dirPath,
                          @NonNull String name,
                          @NonNull String data,
                          @Nullable String charset,
                          @Nullable final InfoCallback callback) {
        if (isDocumentUri(dirPath)) {
            if (!hasDocumentAccess()) {
                if (callback != null) {
                    callback.onInfo(null);
                }
                return;
            }

            if ((context instanceof SafActivity)) {
                SafActivity.FileCallback fileCallback = new SafActivity.FileCallback(){
                    @Override
                    public void onResult(DocumentFile documentFile) {
                        if (documentFile != null) {
                            if (callback != null) {
                                FileInfo f = new FileInfo();
                                f.path = documentFile.getUri().toString();
                                f.lastModified = documentFile.lastModified();
                                callback.onInfo(f);
                            }
                        }
                        else {
                            if (callback != null) {
                                callback.onInfo(null);
                            }
                        }
                    }
                };
                Uri dirUri = Uri.parse(dirPath);
                // The directory must resolve to a DocumentFile before any write starts; if it does
                // not, the failure is reported at once.
                DocumentFile dirDocument = SafHelper.findFileFromUri(context, dirUri);
                if (dirDocument == null) {
                    if (callback != null) {
                        callback.onInfo(null);
                    }
                    return;
                }
                byte[] bytes;
                try {
                    // Encoding happens before the asynchronous call, so an unknown charset name is
                    // reported through the callback at once and no write is started.
                    bytes = data.getBytes(charset == null ? "UTF-8" : charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onInfo(null);
                    }
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((SafActivity) context).writeFileAsync(dirDocument, name, bytes, fileCallback);
                }
            }
            else {
                if (callback != null) {
                    callback.onInfo(null);
                }
            }
        }
        else {
            // Joins with "/", so dirPath "/d" and name "n.txt" write "/d/n.txt", creating "/d" if
            // it is missing.
            writeTextFile(dirPath + "/" + name, data, charset, callback);
        }
    }

    /**
     * Like writeText, but filePath names the target file itself. A document URI is wrapped with
     * fromSingleUri and written through writeBytesAsync instead of being looked up as a directory.
     */
    public void writeString(@NonNull final String filePath,
                            @NonNull String data,
                            @Nullable String charset,
                            @Nullable final InfoCallback callback) {
        if (isDocumentUri(filePath)) {
            if (!hasDocumentAccess()) {
                if (callback != null) {
                    callback.onInfo(null);
                }
                return;
            }

            if ((context instanceof SafActivity)) {
                SafActivity.FileCallback fileCallback = new SafActivity.FileCallback(){
                    @Override
                    public void onResult(DocumentFile documentFile) {
                        if (documentFile != null) {
                            if (callback != null) {
                                FileInfo f = new FileInfo();
                                f.path = documentFile.getUri().toString();
                                f.lastModified = documentFile.lastModified();
                                callback.onInfo(f);
                            }
                        }
                        else {
                            if (callback != null) {
                                callback.onInfo(null);
                            }
                        }
                    }
                };
                Uri fileUri = Uri.parse(filePath);
                DocumentFile fileDocument = DocumentFile.fromSingleUri(context, fileUri);
                byte[] bytes;
                try {
                    bytes = data.getBytes(charset == null ? "UTF-8" : charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onInfo(null);
                    }
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((SafActivity) context).writeBytesAsync(fileDocument, bytes, fileCallback);
                }
            }
            else {
                if (callback != null) {
                    callback.onInfo(null);
                }
            }
        }
        else {
            writeTextFile(filePath, data, charset, callback);
        }
    }

    /**
     * Reads the whole file, decodes it with charset or, when that is null, with
     * getDefaultCharset's result, and passes the text and a FileInfo to callback. Any failure
     * gives onRead(null, null). A plain path calls back before this method returns, while a
     * document URI calls back later from SafActivity.readFileAsync.
     */
    public void readText(@NonNull String path, @Nullable String charset, final ReadCallback callback) {
        if (isDocumentUri(path)) {
            if (!hasDocumentAccess()) {
                if (callback != null) {
                    callback.onRead(null, null);
                }
                return;
            }

            if (context instanceof SafActivity) {
                Uri uri = Uri.parse(path);
                // The anonymous class can capture only a final local, so the charset is copied
                // here before the callback is built.
                final String cs = charset;
                DocumentFile document = DocumentFile.fromSingleUri(context, uri);
                SafActivity.BytesCallback bytesCallback = new SafActivity.BytesCallback(){
                    @Override
                    public void onLoaded(DocumentFile doc, byte[] data) {
                        if (data == null) {
                            if (callback != null) {
                                callback.onRead(null, null);
                            }
                            return;
                        }

                        String charset = cs;
                        if (charset == null) {
                            charset = getDefaultCharset(data);
                        }

                        String wkdoc = decodeText(data, charset);
                        if (wkdoc == null) {
                            if (callback != null) {
                                callback.onRead(null, null);
                            }
                            return;
                        }

                        FileInfo f = new FileInfo();
                        // The FileInfo path is the URI string of the document that was read, not
                        // the path argument.
                        f.path = doc.getUri().toString();
                        f.lastModified = doc.lastModified();
                        if (callback != null) {
                            callback.onRead(wkdoc, f);
                        }
                    }
                };
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((SafActivity) context).readFileAsync(document, bytesCallback);
                }
            }
            else {
                if (callback != null) {
                    callback.onRead(null, null);
                }
            }
        }
        else {
            // The plain-path branch runs synchronously on the calling thread.
            byte[] data = readBytes(path);
            if (data == null) {
                if (callback != null) {
                    callback.onRead(null, null);
                }
                return;
            }

            if (charset == null) {
                charset = getDefaultCharset(data);
            }

            String wkdoc = decodeText(data, charset);
            if (wkdoc == null) {
                if (callback != null) {
                    callback.onRead(null, null);
                }
                return;
            }

            File file = new File(path);
            FileInfo fileInfo = new FileInfo();
            fileInfo.path = path;
            fileInfo.lastModified = file.lastModified();
            if (callback != null) {
                callback.onRead(wkdoc, fileInfo);
            }
        }
    }

    /**
     * Describes a file that was written or read. path is the plain path or a document URI string,
     * and lastModified is in milliseconds since the epoch.
     */
    public static class FileInfo {
        public String path;
        public long lastModified;
    }

    public static interface InfoCallback {
        /**
         * Gets null when the operation failed.
         */
        public void onInfo(FileInfo fileInfo);
    }

    public static interface OutputStreamCallback {
        /**
         * Gets null when no stream could be opened; otherwise the receiver is responsible for
         * closing the stream.
         */
        void onStream(OutputStream stream);
    }

    public static interface ReadCallback {
        /**
         * Both arguments are null on failure, and both are non-null on success.
         */
        void onRead(String data, FileInfo fileInfo);
    }
}
