/*
 * Stand-in for the Facebook SDK's share call (a remote server: not rebuilt here). The "server" is
 * the app's files folder facebook/: the local video is really read and copied there, and the post
 * id names that copy. A missing file gives onError.
 */
package com.facebook.share;

import android.app.ActivityThread;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareVideoContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ShareApi {

    /**
     * Unlike the SDK, this neither sends the content title nor needs an access token.
     */
    public static void share(ShareVideoContent content, FacebookCallback<Sharer.Result> callback) {
        File source = new File(content.getVideo().getLocalUrl().getPath());
        File server = new File(ActivityThread.currentApplication().getFilesDir(), "facebook");
        File copy = new File(server, System.currentTimeMillis() + "_" + source.getName());
        try {
            server.mkdirs();
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            copy.delete();
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        callback.onSuccess(new Sharer.Result(copy.getName()));
    }
}
