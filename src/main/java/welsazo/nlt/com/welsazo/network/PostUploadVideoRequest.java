/*
 * Uploads a whole video file to the portal's upload-video command as a multipart POST and reports
 * the outcome only through app-wide broadcasts. The constructor reads the file into memory and
 * adds it to a multipart builder. Volley later calls getHeaders, getBodyContentType and getBody to
 * send it. The content type and the builder both use the same boundary field, which is what lets
 * the server split the parts. Success broadcasts UPLOAD_SUCCESFULL and any error broadcasts
 * UPLOAD_ERROR.
 */
package welsazo.nlt.com.welsazo.network;

import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Sends a video to the portal. The request adds the video index to the header and fills the request body
 * with the video file as multipart data.
 */

public class PostUploadVideoRequest extends StringRequest {

    private static final String TAG = NetworkManager.getTag();
    private final String PROTOCOL_CHARSET = "utf-8";
    private final String PROTOCOL_CONTENT_TYPE = "multipart/form-data";
    private static final String FILE_PART_NAME = "file";
    private final Map<String, File> mFilePart;
    private final Map<String, String> mStringPart;
    private Response.Listener<String> listener;
    private Response.ErrorListener errorListener;
    private MultipartEntityBuilder entity;
    private HttpEntity httpentity;
    private String lineEnd = "\n";
    private String hardLineEnd = "\r\n";
    private String twoHyphens = "--";
    private String boundary = "*****";   // used for the mutlipart upload
    private String filePath;
    private final int videoIndex;

    /**
     * Both listeners are fixed here, so callers only pass the path and the index and then queue
     * the request.
     */
    public PostUploadVideoRequest(String filePath, int videoIndex) {
        super(Method.POST, NetworkManager.buildUrl(NetworkManager.COMMAND_UPLOAD_VIDEO),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(TAG, response.toString());
                        BroadcastManager.get().sendBroadcast(Action.UPLOAD_SUCCESFULL.name());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error != null && error.networkResponse != null) {
                            byte[] htmlBodyBytes = error.networkResponse.data;
                        }
                        Log.i(TAG, error.toString());
                        BroadcastManager.get().sendBroadcast(Action.UPLOAD_ERROR.name());
                    }
                });
        mFilePart = new HashMap<String, File>();
        mStringPart = new HashMap<String, String>();
        entity = MultipartEntityBuilder.create();
        this.filePath = filePath;
        this.videoIndex = videoIndex;
        buildMultipartEntity();
        // The initial timeout is 10000 ms, with zero retries and a zero backoff multiplier, so a
        // slow upload fails once and is not sent again; caching is also off, so every send goes to
        // the network.
        setRetryPolicy(new DefaultRetryPolicy(10000, 0, 0));
        setShouldCache(false);
    }

    /**
     * Builds the multipart body from the video file
     */
    private void buildMultipartEntity() {
        try {
            entity.setBoundary(this.boundary);
            // For /sdcard/rec/clip.mp4, start points just past the last slash and end at the last
            // dot, so the part is named clip and the file name is clip.mp4. A path with no dot
            // gives end of -1, and substring then throws StringIndexOutOfBoundsException.
            int start = this.filePath.lastIndexOf("/") + 1;
            int end = this.filePath.lastIndexOf(".");
            entity.addBinaryBody(filePath.substring(start, end), Utils.toByteArray(new FileInputStream(this.filePath)),
                    ContentType.create("video/mp4"), this.filePath.substring(start));
        } catch (FileNotFoundException e) {
            // A missing file is only printed here; the builder then has no part, and the request
            // still goes out with an empty multipart body.
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Connection", "close");
        // The index travels only in this header; the body carries just the file part.
        params.put("video-index", String.valueOf(videoIndex));
        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The entity is built again on each call, so every getBody call writes the same file
            // bytes; an IOException is only logged, and whatever was written so far is sent.
            httpentity = entity.build();
            httpentity.writeTo(bos);
        } catch (IOException e) {
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }
        return bos.toByteArray();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + this.boundary;
    }
}
