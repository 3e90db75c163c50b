package welsazo.nlt.com.welsazo.network;

import android.util.Log;

import welsazo.nlt.com.welsazo.utils.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * This class creates a POST request to the portal which uploads a part of a video. The part is read from the
 * given file path and sent as a multipart body; the video index is sent in the "video-index" header.
 */
public class PostUploadPartialRequest extends StringRequest {
    private static final String TAG = "PostUploadVideoPartial";
    private final String PROTOCOL_CONTENT_TYPE = "multipart/form-data";
    private Response.Listener<String> listener;
    private MultipartEntityBuilder entity;
    private String partPath;
    private String lineEnd = "\n";
    private String hardLineEnd = "\r\n";
    private String twoHyphens = "--";
    private String boundary = "*****";   // used for the mutlipart upload
    private HttpEntity httpentity;
    private int videoIndex;

    /**
     * @param index    of file to be uploaded - set by project data structure
     * @param filePath file to upload - set by project data structure
     * @param listener - response from portal
     * @param errorListener
     */
    public PostUploadPartialRequest(int index, String filePath, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The path is a relative endpoint resolved by NetworkManager.buildUrl; the listener also
        // goes to the superclass, which delivers the parsed string to it.
        super(Method.POST, NetworkManager.buildUrl(NetworkManager.COMMAND_UPLOAD_VIDEO_PARTIAL), listener, errorListener);

        entity = MultipartEntityBuilder.create();

        this.partPath = filePath;
        this.videoIndex = index;
        this.listener = listener;
        // The whole file is read into memory here, at construction, so a large part is held in
        // memory from now until the request is garbage collected.
        buildMultipartEntity();

        /* timeout of one hour, no retries */
        setRetryPolicy(new DefaultRetryPolicy(60000 * 60, 0, 0));
    }

    /**
     * Build multipart chuck
     */
    private void buildMultipartEntity() {
        try {
            entity.setBoundary(this.boundary);
            // For "/sdcard/clip.part1.mp4", start points after the last slash and end at the last
            // dot, giving part name "clip.part1" and file name "clip.part1.mp4".
            int start = this.partPath.lastIndexOf("/") + 1;
            // If the path has no dot, or the last dot comes before the last slash, end is -1 or
            // less than start and substring throws StringIndexOutOfBoundsException, which this
            // catch does not handle.
            int end = this.partPath.lastIndexOf(".");
            entity.addBinaryBody(partPath.substring(start, end), Utils.toByteArray(new FileInputStream(this.partPath)),
                    ContentType.create("video/mp4"), this.partPath.substring(start));

        } catch (FileNotFoundException e) {
            // On a missing file no body part is added, so the request still goes out with an empty
            // multipart body.
            e.printStackTrace();
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Connection", "close");
        params.put("video-index", String.valueOf(videoIndex));

        return params;
    }

    @Override
    public String getBodyContentType() {
        // The boundary here must match the one set on the builder, otherwise the server cannot
        // split the body.
        return "multipart/form-data; boundary=" + this.boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            // The entity is rebuilt on every getBody call; the builder keeps its parts, so every
            // call produces the same bytes.
            this.httpentity = this.entity.build();
            httpentity.writeTo(bos);

        } catch (IOException e) {
            // On failure whatever was written so far is returned, possibly a truncated or empty
            // body.
            VolleyLog.e("IOException writing to ByteArrayOutputStream");
        }

        return bos.toByteArray();
    }

    /* on status 200 the status code itself is returned as the response string */
    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        Log.w(TAG, "status code " + response.statusCode);
        Response<String> responseReturned;

        // Only exactly 200 is replaced by the string "200", with no cache entry; any other 2xx
        // status falls through and returns the server's body text.
        if (response.statusCode == 200) {
            responseReturned = Response.success(String.valueOf(response.statusCode), null);
        } else {
            responseReturned = super.parseNetworkResponse(response);
        }

        return responseReturned;
    }
}
