/*
 * Copies an MP4 file to a sibling file with TRASH_LENGTH random bytes written in front, and strips
 * those bytes again to restore it. encrypt pairs getEncodedStream, which writes the random prefix,
 * with a chunked copy of the whole source. decrypt pairs getDecodedStream, which opens the file
 * and reads past the prefix, with a chunked copy of the remaining bytes. Both delete their source
 * file only after the copy loop completes.
 */
package welsazo.nlt.com.welsazo.controller;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class Encrypter {
    private static final String TAG = Encrypter.class.getSimpleName();
    /**
     * Length of the random prefix. encrypt adds exactly this many bytes and decrypt removes
     * exactly this many, so both sides depend on the same value.
     */
    public static final int TRASH_LENGTH = 187;
    private static final int BUFFER_SIZE = 4194304;
    private String filepath;


    public Encrypter(String filepath) {
        Log.w(Encrypter.TAG, "new encrypter: " + filepath);
        this.filepath = filepath;
    }

    public String encrypt() {
        // Every ".mp4" in the path is replaced; for example, /v/clip.mp4 becomes
        // /v/clip_encrypted.mp4.
        String filepathEnc = filepath.replace(".mp4", "_encrypted.mp4");
        byte[] encodedTrash = new byte[TRASH_LENGTH];
        Random random = new Random();
        random.nextBytes(encodedTrash);

        File fileToEdit = new File(filepath);
        File encodedFile = new File(filepathEnc);
        FileInputStream fileInputStream = null;
        FileOutputStream encodingStream = null;

        // Buffer length is min(file length, 4194304). A 10,000,000-byte file is read in chunks of
        // up to 4194304 bytes, so at least three reads are needed.
        byte[] buffer = new byte[fileToEdit.length() > BUFFER_SIZE ? BUFFER_SIZE : (int)fileToEdit.length()];
        int bufferDecodeProgress = 0;
        int decodedBytes = 0;

        try {
            fileInputStream = new FileInputStream(fileToEdit);
            encodingStream = getEncodedStream(encodedFile);
            if(encodingStream == null) throw new IOException("FOS is null");

            // The loop ends once the bytes copied reach the source length, so the output holds
            // TRASH_LENGTH + length bytes.
            do{
                // --- read a chunk to buffer
                decodedBytes = fileInputStream.read(buffer);
                // --- write to encoded file
                encodingStream.write(buffer, 0, decodedBytes);
                // --- update progress
                bufferDecodeProgress+=decodedBytes;

            } while(bufferDecodeProgress < fileToEdit.length());

            // The source is removed only after the full copy. On an IOException control skips this
            // line, and the original path is returned instead of the new one.
            fileToEdit.delete();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            filepathEnc = filepath;
        } catch (IOException e) {
            e.printStackTrace();
            filepathEnc = filepath;
        } finally {
            closeStream(fileInputStream);
            closeStream(encodingStream);
        }
        return filepathEnc;
    }

    public boolean decrypt(String outFilepath){
        Log.i(TAG, "decrypting");
        boolean success = true;
        File fileToEdit = new File(filepath);
        FileInputStream fileInputStream = null;
        FileOutputStream decodingStream = null;

        byte[] buffer = new byte[fileToEdit.length() > BUFFER_SIZE ? BUFFER_SIZE : (int)fileToEdit.length()];
        int bufferDecodeProgress = 0;
        int decodedBytes = 0;

        try {
            fileInputStream = getDecodedStream();
            decodingStream = new FileOutputStream(new File(outFilepath));
            if(fileInputStream == null) throw new IOException("FOS is null");

            // The input already sits past the prefix, so only length - TRASH_LENGTH payload bytes
            // remain, and the loop stops once that many are written.
            do{
                // --- read a chunk to buffer
                decodedBytes = fileInputStream.read(buffer);
                // --- write to decoded file
                decodingStream.write(buffer, 0, decodedBytes);
                // --- update progress
                bufferDecodeProgress+=decodedBytes;

            } while(bufferDecodeProgress < fileToEdit.length() - TRASH_LENGTH);

            // The prefixed file is deleted only after the payload has been copied to outFilepath.
            fileToEdit.delete();

        } catch (FileNotFoundException e) {
            success = false;
            e.printStackTrace();
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            closeStream(fileInputStream);
            closeStream(decodingStream);
        }
        return success;
    }


    public FileInputStream getDecodedStream(){
        File videoFile = new File(filepath);
        FileInputStream fis = null;

        int decodedBytes = 0;
        byte[] encodedTrash = new byte[TRASH_LENGTH];

        try {
            fis = new FileInputStream(videoFile);

            // skip the leading trash bytes, reading until all of them are consumed
            do{
                // read may return fewer bytes than asked for, so the offset and the remaining
                // count both advance by what was read until the whole prefix is consumed.
                decodedBytes+=fis.read(encodedTrash, decodedBytes, TRASH_LENGTH - decodedBytes);
                Log.i(TAG, decodedBytes + " bytes decoded");
            } while(decodedBytes < TRASH_LENGTH);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fis = null;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            fis = null;
        }
        // The caller owns the returned stream and must close it. A null return means the file
        // could not be opened or its prefix could not be read.
        return fis;
    }


    public FileOutputStream getEncodedStream(File encodedFile){
        FileOutputStream fos = null;
        byte[] bytesToEncode = new byte[TRASH_LENGTH];


        Random random = new Random();
        random.nextBytes(bytesToEncode);

        try {
            fos = new FileOutputStream(encodedFile);
            // The random prefix is written before any payload, so the returned stream is
            // positioned right after it. The caller must close it, and null means it could not be
            // created.
            fos.write(bytesToEncode);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fos = null;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fos.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            fos = null;
        }
        return fos;
    }


    private void closeStream(Closeable stream){
        try {
            if (stream != null) {
                // A FileOutputStream is flushed before closing. Null streams are ignored and close
                // errors are only printed, so this cleanup never throws.
                if(stream instanceof FileOutputStream){
                    ((FileOutputStream) stream).flush();
                }
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
