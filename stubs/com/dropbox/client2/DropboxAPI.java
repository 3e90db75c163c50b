/*
 * Stand-in for the Dropbox SDK v1 client (a sign-in service and remote server: not rebuilt here).
 * The "server" is the app's files folder dropbox/: putFile really copies the stream there under the
 * given path and answers with the new file's revision.
 */
package com.dropbox.client2;

import android.app.ActivityThread;

import com.dropbox.client2.exception.DropboxException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS> {

    private final SESS session;

    public DropboxAPI(SESS session) {
        this.session = session;
    }

    public SESS getSession() {
        return session;
    }

    /**
     * parentRev is ignored here. The Dropbox v1 client sends it so that a conflicting upload gets
     * another name.
     */
    public Entry putFile(String path, InputStream inputStream, long length, String parentRev,
                         ProgressListener listener) throws DropboxException {
        if (inputStream == null) {
            throw new DropboxException("no file to upload: " + path);
        }
        File target = new File(new File(ActivityThread.currentApplication().getFilesDir(), "dropbox"), path);
        target.getParentFile().mkdirs();
        long written = 0;
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while (written < length && (read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                if (listener != null) {
                    listener.onProgress(written, length);
                }
            }
        } catch (IOException e) {
            target.delete();
            throw new DropboxException(e.getMessage());
        }
        Entry entry = new Entry();
        entry.rev = Long.toHexString(target.lastModified()) + Long.toHexString(written);
        return entry;
    }

    public static class Entry {
        public String rev;
    }
}
