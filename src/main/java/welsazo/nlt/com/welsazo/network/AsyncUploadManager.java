/*
 * Uploads one local file to the server in parts of up to 4 MiB and shows progress in a dialog. The
 * constructor opens the file and builds the Volley listeners. onPreExecute shows the dialog, and
 * doInBackground sends the first part. Each part is read from the shared stream into the shared
 * buffer, written to a file named after the source path plus ".part" and its index, and posted. A
 * "200" reply deletes that part file and starts the next one, so parts go one at a time. A part
 * named with "_last" ends the chain with a success dialog, and a request error shows a failure
 * dialog.
 */
package welsazo.nlt.com.welsazo.network;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.service.DialogService;
import welsazo.nlt.com.welsazo.widget.SweetAlert.ProgressHelper;
import welsazo.nlt.com.welsazo.widget.SweetAlert.SweetAlertDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AsyncUploadManager extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = "AsyncUploadManager";

    private Context mContext;
    private String filePath;
    private int videoIndex;
    private FileInputStream fis;
    /**
     * Part size in bytes (4 MiB); it sets the buffer size, the size of each part and the progress
     * fraction.
     */
    private static final long BUFFER_SIZE = 4194304;

    /**
     * Reused for every part, which works because the next read happens only after the previous
     * part has been written to disk and acknowledged.
     */
    private byte[] buffer;
    private long fileLength;
    private SweetAlertDialog progressDialog;
    private ProgressHelper progressHelper;
    private Response.Listener<String> responseListener;
    private Response.ErrorListener errorListener;

    /**
     * Path of the part file currently in flight, null until the first part is built; the response
     * listener checks its "_last" suffix and deletes that file.
     */
    private String partName = null;
    /**
     * Zero-based index of the next part to build, which also counts the parts the server has
     * acknowledged.
     */
    private int partIndex = 0;

    /**
     * Checked only in doInBackground; when false, no part is sent.
     */
    private boolean initSuccessful = true;

    public AsyncUploadManager(Context context, String videoPath, int videoIndex) {
        this.mContext = context;
        this.filePath = videoPath;
        this.videoIndex = videoIndex;


        if (!TextUtils.isEmpty(filePath)) {
            File videoFile = new File(filePath);
            if (!videoFile.exists()) {
                initSuccessful = false;
            }
            fileLength = videoFile.length();
            // Caps the buffer at one part so the int cast cannot overflow: a 1,000-byte file gets
            // a 1,000-byte buffer and an empty file a zero-length one.
            long size = fileLength < BUFFER_SIZE ? fileLength : BUFFER_SIZE;
            buffer = new byte[(int) size];

            try {
                // The stream stays open across all parts and is read in order, so each part starts
                // where the previous one ended.
                fis = new FileInputStream(videoFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                initSuccessful = false;
            } catch (IOException e) {
                e.printStackTrace();
                initSuccessful = false;
            } catch (Exception e){
                e.printStackTrace();
                initSuccessful = false;
            }

        } else {
            initSuccessful = false;
        }


        // define response listener
        responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any body other than exactly "200" neither advances nor ends the upload.
                Log.w(TAG, "response: " + response);
                // we received a response for this part, so delete previous one and upload the next one
                if (response.equals("200")) {
                    // Removes the part just acknowledged; partName still names it because the next
                    // name is built only in uploadNextPart.
                    deletePreviousPart();
                    if (!partName.contains("_last")) {
                        // Progress is the acknowledged byte fraction: for a 10485760-byte file,
                        // 4194304 / 10485760 = 0.4 after the first part and 0.8 after the second.
                        partIndex++;
                        // update progress bar
                        float progress = (partIndex * BUFFER_SIZE) / (float) fileLength;
                        Log.i(TAG, "upload request success, setting progress: " + progress);
                        // If the helper is still spinning, it is stopped and reset to zero before
                        // the first real progress value is shown.
                        if (progressHelper.isSpinning()) {
                            progressHelper.stopSpinning();
                            progressHelper.setProgress(0);
                        }

                        progressHelper.setProgress(progress);
                        // The next part is started from the response callback, since
                        // doInBackground has already returned after the first part.
                        uploadNextPart();
                    } else {
                        // finished uploading
                        progressDialog.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        progressDialog.setTitle("Upload successful!");
                        progressDialog.setConfirmText("Ok");
                        progressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });

                        // Dismisses the success dialog after five seconds if Ok has not been
                        // tapped.
                        Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                                           @Override
                                           public void run() {
                                               if (progressDialog != null && progressDialog.isShowing()) {
                                                   progressDialog.dismiss();
                                               }
                                           }
                                       },
                                new Date(System.currentTimeMillis() + 5000));
                    }
                }
            }
        };

        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "upload request error");
                if (progressDialog != null) {
                    progressDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    progressDialog.setTitleText("Upload failed!");
                    progressDialog.setConfirmText("Ok");
                    progressDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });

                    // Same five-second auto-dismiss as on success.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                                       @Override
                                       public void run() {
                                           if (progressDialog != null && progressDialog.isShowing()) {
                                               progressDialog.dismiss();
                                           }
                                       }
                                   },
                            new Date(System.currentTimeMillis() + 5000));
                }
            }
        };
    }

    /**
     * Runs before doInBackground, so the dialog and its progress helper exist before either
     * listener can touch them.
     */
    @Override
    protected void onPreExecute() {
        // create progress dialog
        progressDialog = (SweetAlertDialog) DialogService.get().showDialog(mContext, DialogService.DIALOG_PROCESSING, "Uploading");
        progressHelper = progressDialog.getProgressHelper();
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (initSuccessful) {
            uploadNextPart();
        }
        return null;
    }

    private void uploadNextPart() {
        try {
            partName = filePath + ".part" + partIndex;
            // A part is a full chunk while at least one chunk remains, otherwise the remainder.
            // For 10485760 bytes, parts 0 and 1 take 4194304 bytes and part 2 takes 2097152 and is
            // marked "_last". For exactly 8388608 bytes, part 2 takes 0 bytes and is still sent as
            // "_last".
            long bytesNumber = (fileLength - partIndex * BUFFER_SIZE) < BUFFER_SIZE ?
                    (fileLength - partIndex * BUFFER_SIZE) % BUFFER_SIZE : BUFFER_SIZE;
            if (bytesNumber < BUFFER_SIZE) {
                partName += "_last";
            }
            Log.i(TAG, "next part name " + partName);
            int read = 0;
            // A single read may return fewer bytes than asked for, so this loops until the whole
            // part is in the buffer.
            while (true) {
                if (read >= bytesNumber) {
                    break;
                }
                read += fis.read(buffer, read, (int) (bytesNumber - read));
            }
            // The last part has been read: the video file is done with.
            if (partName.endsWith("_last")) fis.close();
            // The part file sits next to the source, for example "video.mp4.part2_last", and the
            // request refers to it by this path.
            FileOutputStream fos = new FileOutputStream(new File(partName));
            fos.write(buffer, 0, (int) bytesNumber);
            fos.flush();
            fos.close();

            Request<String> req = new PostUploadPartialRequest(videoIndex, partName, responseListener, errorListener);
            // Volley sends the request asynchronously; responseListener or errorListener continues
            // the flow from here.
            NetworkManager.get().addToRequestQueue(req);
        } catch (IOException e) {
            // An I/O failure only logs here, so no request is queued and neither listener runs.
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file named by partName; does nothing before the first part or when that file no
     * longer exists.
     */
    private void deletePreviousPart() {
        if (!TextUtils.isEmpty(partName)) {
            File previousFile = new File(partName);
            if (previousFile.exists()) {
                previousFile.delete();
            }
        }
    }
}
