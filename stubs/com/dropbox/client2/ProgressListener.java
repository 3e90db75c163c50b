/*
 * Stand-in for the Dropbox SDK v1 upload progress listener (a remote server: not rebuilt here).
 */
package com.dropbox.client2;

public abstract class ProgressListener {

    public abstract void onProgress(long bytes, long total);
}
