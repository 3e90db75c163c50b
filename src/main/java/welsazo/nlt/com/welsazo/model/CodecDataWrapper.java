/*
 * Pairs an encoded MediaCodec output buffer with its BufferInfo (offset, size, timestamp, flags)
 * so both can be handed on together. It keeps references, not copies.
 */
package welsazo.nlt.com.welsazo.model;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class CodecDataWrapper {
    public ByteBuffer encodedData;
    public MediaCodec.BufferInfo bufferInfo;

    public CodecDataWrapper(ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
        this.encodedData = encodedData;
        this.bufferInfo = bufferInfo;
    }

}
