/*
 * Converts one clip's H.264 video track to a new size, bitrate and frame rate by decoding and
 * re-encoding it with MediaCodec on the calling thread. The setters configure the job; start finds
 * the track with mp4parser, convert loops feeding samples to the decoder and passing decoded
 * frames to the encoder, which writes raw H.264 to a temporary file, and writeMp4 wraps that file
 * in an MP4. Decoded frames are held and repeated or skipped so the output has one frame per tick
 * of 1/frameRate seconds. Codec handles, frame geometry and counters are fields shared by these
 * steps, and release in start's finally frees the codecs and the stream.
 */
package welsazo.nlt.com.welsazo.controller.VideoUtills;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.VideoCreator;
import welsazo.nlt.com.welsazo.model.VideoReceivingProgress;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.utils.Utils;

import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.h264.AvcConfigurationBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

/**
 * Converts a clip's video track: its H.264 samples are decoded with MediaCodec, each frame is
 * scaled to the output size and encoded again as H.264 with the output bitrate, frame rate and
 * I-frame interval, at a constant frame rate over the clip's length, into an MP4 at the output
 * path (video only; SoundInjectionIntoVideo adds the original's sound). Progress is broadcast as
 * COMM_VIDEO_CONVERTING_UPDATE for the clip's index.
 */
public class VideoResampler {
    private static final String TAG = "VideoResampler";
    private static final String MIME_AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Codec dequeue calls wait at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;
    private static final byte[] START_CODE = {0, 0, 0, 1};
    /** An access unit delimiter: mp4parser reads the stream's last NAL unit only up to a start code. */
    private static final byte[] END_MARKER = {0, 0, 0, 1, 0x09, 0x10};
    /** Progress is reported once every this many encoded frames. */
    private static final int PROGRESS_FRAMES = 15;

    private SamplerClip clip;
    private Uri output;
    /**
     * These defaults are the 360P presets, used unless the setters change them.
     */
    private int width = Resolution.RESOLUTION_360P.getWidth();
    private int height = Resolution.RESOLUTION_360P.getHeight();
    private int bitRate = Bitrate.BITRATE_360P.getBitrate();
    private int frameRate = 30;
    private int iFrameInterval = 1;
    /**
     * volatile so that interrupt() called from another thread is seen by the converting loop.
     */
    private volatile boolean interrupted;

    private MediaCodec decoder;
    private MediaCodec encoder;
    private FileChannel elementaryStream;
    private int encoderColorFormat;
    /**
     * heldFrame keeps the last decoded frame's raw bytes and scaledFrame its copy in the encoder's
     * size and layout, which is queued once for every tick that frame covers.
     */
    private byte[] heldFrame;
    private byte[] scaledFrame;
    private int frameWidth;
    private int frameHeight;
    private int frameStride;
    private int frameSliceHeight;
    private int frameColorFormat;
    /**
     * -1 until the first decoded frame; output times are measured from that frame, so the output
     * starts at 0 even when the clip's first frame does not.
     */
    private long firstPtsUs = -1;
    /**
     * Counts ticks queued to the encoder; tick n is stamped n * (1000000 / frameRate) us.
     */
    private int framesQueued;
    private int framesEncoded;
    private boolean encoderDone;
    /**
     * The track's whole length: the last held frame is repeated up to it, and progress percentages
     * are taken against it.
     */
    private long durationUs;

    public void setClipForConvertion(SamplerClip clip) {
        this.clip = clip;
    }

    public void setOutput(Uri output) {
        this.output = output;
    }

    public void setOutputResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOutputBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setOutputFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setOutputIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    /**
     * Stops a running conversion; start() then throws InterruptedException.
     */
    public void interrupt() {
        interrupted = true;
    }

    /**
     * Runs the whole conversion on the calling thread; a clip that can't be read or converted
     * throws, so the caller does not go on with a missing output.
     */
    public void start() throws InterruptedException, IOException {
        // The raw stream sits beside the output, e.g. out.mp4.h264, and is deleted in finally
        // whether or not the conversion succeeded.
        File stream = new File(output.getPath() + ".h264");
        try {
            Track video = videoTrack(clip.getUri().getPath());
            convert(video, stream);
            writeMp4(stream);
            // The final update reports the whole length in ms and 100 once the MP4 is written; the
            // running updates from drainEncoder pass 0 as their second argument.
            BroadcastManager.get().sendBroadcastWithSerializable(Action.COMM_VIDEO_CONVERTING_UPDATE.name(),
                    new VideoReceivingProgress(durationUs / 1000, 1, 100, clip.getIndex()));
        } finally {
            release();
            stream.delete();
        }
    }

    /**
     * Returns the first track whose handler matches; none throws IOException so start fails.
     */
    private static Track videoTrack(String path) throws IOException {
        for (Track track : MovieCreator.build(path).getTracks()) {
            if (VideoCreator.VIDEO_HANDLER.equals(track.getHandler())) {
                return track;
            }
        }
        throw new IOException("no video track in " + path);
    }

    /**
     * Feeds every sample to the decoder and drains both codecs.
     */
    private void convert(Track video, File stream) throws IOException, InterruptedException {
        AvcConfigurationBox avcC = (AvcConfigurationBox) Path.getPath(video.getSampleDescriptionBox(), "avc1/avcC");
        if (avcC == null) {
            throw new IOException("the video track is not H.264");
        }
        // Bytes in each NAL length prefix: lengthSizeMinusOne 3 gives 4.
        int lengthSize = avcC.getLengthSizeMinusOne() + 1;
        MediaFormat inputFormat = MediaFormat.createVideoFormat(MIME_AVC,
                (int) video.getTrackMetaData().getWidth(), (int) video.getTrackMetaData().getHeight());
        // The decoder is configured with the first SPS as csd-0 and the first PPS as csd-1, each
        // given a start code.
        inputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(withStartCode(avcC.getSequenceParameterSets().get(0))));
        inputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(withStartCode(avcC.getPictureParameterSets().get(0))));
        decoder = MediaCodec.createDecoderByType(MIME_AVC);
        // No output surface, so decoded frames arrive in byte buffers that onDecodedFrame reads as
        // YUV.
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();
        elementaryStream = new FileOutputStream(stream).getChannel();

        List<Sample> samples = video.getSamples();
        long[] times = presentationTimesUs(video);
        // The extra last entry of times is the track's whole length.
        durationUs = times[times.length - 1];
        int next = 0;
        boolean inputDone = false;
        boolean decoderDone = false;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Each pass does at most one input and one output step on the decoder and then drains the
        // encoder; the loop ends only when the encoder reports end of stream.
        while (!encoderDone) {
            checkInterrupted();
            if (!inputDone) {
                int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    if (next < samples.size()) {
                        ByteBuffer buffer = decoder.getInputBuffer(index);
                        buffer.clear();
                        // mp4parser hands the sample's bytes with the position at their end.
                        ByteBuffer sample = samples.get(next).asByteBuffer();
                        sample.rewind();
                        int size = toAnnexB(sample, lengthSize, buffer);
                        // Each sample carries its presentation time, so decoded frames come out
                        // with display times that onDecodedFrame maps to ticks.
                        decoder.queueInputBuffer(index, 0, size, times[next], 0);
                        next++;
                    } else {
                        // Once every sample is queued, an empty buffer flagged end-of-stream tells
                        // the decoder to flush.
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    }
                }
            }
            if (!decoderDone) {
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                // A format change records the frame geometry before the frames that follow are
                // read.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    readFrameFormat(decoder.getOutputFormat());
                } else if (index >= 0) {
                    if (info.size > 0) {
                        onDecodedFrame(decoder.getOutputBuffer(index), info);
                    }
                    decoder.releaseOutputBuffer(index, false);
                    // At the decoder's end, the last held frame fills the ticks up to durationUs
                    // and then the encoder gets end-of-stream, which later ends the loop.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        decoderDone = true;
                        emitHeldFrameUntil(durationUs);
                        signalEndOfStream();
                    }
                }
            }
            drainEncoder();
        }
    }

    /**
     * Presentation times in us: decoding times plus composition offsets; one more entry at the
     * end holds the track's whole length.
     */
    private static long[] presentationTimesUs(Track track) {
        // Example: two samples with delta 3000 at timescale 90000 and no offsets give times 0 and
        // 33333 us, and a last entry of 6000 * 1000000 / 90000 = 66666 us.
        int count = track.getSamples().size();
        long timescale = track.getTrackMetaData().getTimescale();
        long[] times = new long[count + 1];
        long decodingTime = 0;
        int i = 0;
        for (TimeToSampleBox.Entry entry : track.getDecodingTimeEntries()) {
            // i < count keeps a table listing more entries than samples from writing past the
            // array; the slot at count is filled separately below.
            for (long k = 0; k < entry.getCount() && i < count; k++, i++) {
                times[i] = decodingTime;
                decodingTime += entry.getDelta();
            }
        }
        List<CompositionTimeToSample.Entry> offsets = track.getCompositionTimeEntries();
        // A track without composition offsets keeps its decoding times.
        if (offsets != null) {
            i = 0;
            for (CompositionTimeToSample.Entry entry : offsets) {
                for (int k = 0; k < entry.getCount() && i < count; k++, i++) {
                    times[i] += entry.getOffset();
                }
            }
        }
        for (i = 0; i < count; i++) {
            // Multiplying before dividing keeps precision in microseconds.
            times[i] = times[i] * 1000000L / timescale;
        }
        times[count] = decodingTime * 1000000L / timescale;
        return times;
    }

    private static byte[] withStartCode(byte[] nal) {
        byte[] out = new byte[START_CODE.length + nal.length];
        System.arraycopy(START_CODE, 0, out, 0, START_CODE.length);
        System.arraycopy(nal, 0, out, START_CODE.length, nal.length);
        return out;
    }

    /**
     * Copies a length-prefixed sample into the buffer with start codes in place of the lengths.
     */
    private static int toAnnexB(ByteBuffer sample, int lengthSize, ByteBuffer out) {
        int start = out.position();
        // Loops while more than a length prefix remains; a tail of lengthSize bytes or fewer is
        // dropped.
        while (sample.remaining() > lengthSize) {
            int length = 0;
            for (int i = 0; i < lengthSize; i++) {
                // The prefix is read big-endian: bytes 00 00 01 2C give 300.
                length = (length << 8) | (sample.get() & 0xFF);
            }
            // A prefix longer than the rest of the sample copies only the bytes that are there.
            length = Math.min(length, sample.remaining());
            out.put(START_CODE);
            // The slice starts at the NAL body and its limit confines the copy to that unit;
            // out.put throws BufferOverflowException if the input buffer is too small.
            ByteBuffer nal = sample.slice();
            nal.limit(length);
            out.put(nal);
            sample.position(sample.position() + length);
        }
        return out.position() - start;
    }

    private void readFrameFormat(MediaFormat format) {
        frameWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        frameHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Without stride, slice height or color format in the format, width, height and planar
        // YUV420 are assumed.
        frameStride = format.containsKey(MediaFormat.KEY_STRIDE) ? format.getInteger(MediaFormat.KEY_STRIDE) : frameWidth;
        frameSliceHeight = format.containsKey(MediaFormat.KEY_SLICE_HEIGHT)
                ? format.getInteger(MediaFormat.KEY_SLICE_HEIGHT) : frameHeight;
        frameColorFormat = format.containsKey(MediaFormat.KEY_COLOR_FORMAT)
                ? format.getInteger(MediaFormat.KEY_COLOR_FORMAT)
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    }

    /**
     * A decoded frame covers the output ticks from the held frame's time up to its own: the held
     * frame is encoded for those, then this one is held.
     */
    private void onDecodedFrame(ByteBuffer frame, MediaCodec.BufferInfo info) throws InterruptedException {
        // A frame can arrive before INFO_OUTPUT_FORMAT_CHANGED was handled; reading the format
        // here fills the geometry first.
        if (frameWidth == 0) {
            readFrameFormat(decoder.getOutputFormat());
        }
        // The encoder is created at the first frame because its color format follows the
        // decoder's.
        if (firstPtsUs < 0) {
            firstPtsUs = info.presentationTimeUs;
            startEncoder();
        }
        // Example at 30 fps: with framesQueued 0 and this frame at 100000 us, ticks 0, 33333 and
        // 66666 are below it, so the held frame is queued three times.
        emitHeldFrameUntil(info.presentationTimeUs - firstPtsUs);
        // The array is reused while frame sizes stay the same.
        if (heldFrame == null || heldFrame.length != info.size) {
            heldFrame = new byte[info.size];
        }
        frame.position(info.offset);
        frame.get(heldFrame, 0, info.size);
        scaleHeldFrame();
    }

    private void startEncoder() {
        // Planar decoder output gives a planar encoder and any other format semi-planar;
        // scaleHeldFrame converts between the two.
        encoderColorFormat = frameColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                ? frameColorFormat : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, encoderColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        try {
            encoder = MediaCodec.createEncoderByType(MIME_AVC);
        } catch (IOException e) {
            throw new IllegalStateException("no H.264 encoder", e);
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        // YUV420 takes 12 bits a pixel: 640x360 gives 230400 luma bytes plus 115200 chroma bytes,
        // 345600 in all.
        scaledFrame = new byte[width * height * 3 / 2];
    }

    /**
     * Nearest-neighbour scaling of the held frame into the encoder's layout: a Y plane, then U and
     * V planes (planar) or interleaved UV (semi-planar).
     */
    private void scaleHeldFrame() {
        boolean planarIn = frameColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        boolean planarOut = encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        int lumaIn = frameStride * frameSliceHeight;
        int lumaOut = width * height;
        for (int y = 0; y < height; y++) {
            // Source rows and columns are picked by integer scaling: output row 100 of 360 from a
            // 720-row frame reads row 100 * 720 / 360 = 200.
            int row = (y * frameHeight / height) * frameStride;
            for (int x = 0; x < width; x++) {
                scaledFrame[y * width + x] = sample(row + x * frameWidth / width);
            }
        }
        for (int y = 0; y < height / 2; y++) {
            int sy = y * frameHeight / height;
            for (int x = 0; x < width / 2; x++) {
                int sx = x * frameWidth / width;
                byte u;
                byte v;
                if (planarIn) {
                    // Planar input: the U plane follows luma with rows of half the stride, and V
                    // follows U a quarter of the luma size later.
                    u = sample(lumaIn + sy * frameStride / 2 + sx);
                    v = sample(lumaIn + lumaIn / 4 + sy * frameStride / 2 + sx);
                } else {
                    // Semi-planar input: one chroma row per two luma rows, full stride wide, U at
                    // even bytes and V at odd bytes.
                    u = sample(lumaIn + sy * frameStride + 2 * sx);
                    v = sample(lumaIn + sy * frameStride + 2 * sx + 1);
                }
                if (planarOut) {
                    scaledFrame[lumaOut + y * width / 2 + x] = u;
                    scaledFrame[lumaOut + lumaOut / 4 + y * width / 2 + x] = v;
                } else {
                    scaledFrame[lumaOut + y * width + 2 * x] = u;
                    scaledFrame[lumaOut + y * width + 2 * x + 1] = v;
                }
            }
        }
    }

    private byte sample(int index) {
        // An index beyond the frame reads 0 instead of throwing.
        return index < heldFrame.length ? heldFrame[index] : 0;
    }

    /**
     * Encodes the held frame for every output tick before the given time.
     */
    private void emitHeldFrameUntil(long timeUs) throws InterruptedException {
        if (heldFrame == null) {
            return;
        }
        // Integer division: 30 fps gives a tick of 33333 us.
        long tickUs = 1000000L / frameRate;
        while ((long) framesQueued * tickUs < timeUs) {
            checkInterrupted();
            int index = encoder.dequeueInputBuffer(TIMEOUT_US);
            // Without a free input buffer the encoder's output is drained so it can free one, then
            // the loop retries.
            if (index < 0) {
                drainEncoder();
                continue;
            }
            ByteBuffer buffer = encoder.getInputBuffer(index);
            buffer.clear();
            // Copies at most what the buffer can take.
            buffer.put(scaledFrame, 0, Math.min(scaledFrame.length, buffer.remaining()));
            encoder.queueInputBuffer(index, 0, buffer.position(), framesQueued * tickUs, 0);
            framesQueued++;
            drainEncoder();
        }
    }

    private void signalEndOfStream() throws InterruptedException {
        // No frame was ever decoded, so no encoder exists; setting encoderDone ends convert's
        // loop.
        if (encoder == null) {
            encoderDone = true;
            return;
        }
        int index;
        while ((index = encoder.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            checkInterrupted();
            drainEncoder();
        }
        // End of stream is stamped at the tick after the last queued frame.
        encoder.queueInputBuffer(index, 0, 0, (long) framesQueued * 1000000L / frameRate,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /**
     * Appends the encoder's output (Annex-B H.264, codec config first) to the elementary stream.
     */
    private void drainEncoder() {
        if (encoder == null) {
            return;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // A zero timeout returns at once; the loop ends at INFO_TRY_AGAIN_LATER and skips other
        // negative codes such as format changes.
        while ((index = encoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue;
            }
            if (info.size > 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                data.position(info.offset).limit(info.offset + info.size);
                try {
                    elementaryStream.write(data);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot write the encoded video", e);
                }
                // Codec config buffers are written but not counted; every 15th frame reports pts *
                // 100 / duration capped at 100, and Math.max avoids dividing by a zero duration.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && ++framesEncoded % PROGRESS_FRAMES == 0) {
                    BroadcastManager.get().sendBroadcastWithSerializable(Action.COMM_VIDEO_CONVERTING_UPDATE.name(),
                            new VideoReceivingProgress(info.presentationTimeUs / 1000, 0,
                                    (int) Math.min(100, info.presentationTimeUs * 100 / Math.max(1, durationUs)), clip.getIndex()));
                }
            }
            encoder.releaseOutputBuffer(index, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                encoderDone = true;
                return;
            }
        }
    }

    /**
     * Wraps the elementary stream into the output MP4 at the output frame rate.
     */
    private void writeMp4(File stream) throws IOException {
        elementaryStream.write(ByteBuffer.wrap(END_MARKER));
        elementaryStream.close();
        Movie movie = new Movie();
        // Timescale frameRate * 1000 with each sample lasting 1000 units: at 30 fps that is 30000
        // and 1000, one frame every 1/30 s.
        movie.addTrack(new H264TrackImpl(new FileDataSourceImpl(stream), "eng", frameRate * 1000L, 1000));
        Container container = new DefaultMp4Builder().build(movie);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            container.writeContainer(out.getChannel());
        }
    }

    private void checkInterrupted() throws InterruptedException {
        // Thread interruption counts too, and sets the flag so later checks agree.
        if (interrupted || Thread.currentThread().isInterrupted()) {
            interrupted = true;
            throw new InterruptedException("conversion of " + clip.getUri() + " stopped");
        }
    }

    private void release() {
        // Fields are cleared after the codecs are released; closing a channel already closed by
        // writeMp4 has no effect.
        Utils.releaseCodecs(decoder, encoder);
        decoder = null;
        encoder = null;
        try {
            if (elementaryStream != null) {
                elementaryStream.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "cannot close the encoded video", e);
        }
    }
}
