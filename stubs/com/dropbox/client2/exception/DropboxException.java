/*
 * Stand-in for the Dropbox SDK v1 exception type (a remote server: not rebuilt here).
 */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
