/*
 * Adapts a FileChannel to mp4parser's DataSource for files whose data starts after a prefix of
 * Encrypter.TRASH_LENGTH bytes. Each constructor opens or takes the channel and advances it with a
 * read of up to that length. Every DataSource method then delegates straight to the channel. The
 * channel belongs to this object and is closed by close.
 */
package welsazo.nlt.com.welsazo.controller.VideoUtills;

import com.googlecode.mp4parser.DataSource;

import welsazo.nlt.com.welsazo.controller.Encrypter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Provides a DataSource that is based on a local file.
 * On construction up to 187 leading bytes of the channel are read and skipped.
 */
public class FileDataSourceImplExt implements DataSource  {
    /**
     * Shared by all methods; after construction its position sits past the skipped prefix when the
     * read got that many bytes.
     */
    FileChannel fc;

    /**
     * An IOException during the skip is only printed, which leaves the channel wherever the read
     * stopped.
     */
    public FileDataSourceImplExt(File f) throws FileNotFoundException {
        fc = new FileInputStream(f).getChannel();
        try {
            ByteBuffer buffer = ByteBuffer.allocate(Encrypter.TRASH_LENGTH);
            do {
                fc.read(ByteBuffer.allocate(Encrypter.TRASH_LENGTH));
            } while (buffer.remaining() < Encrypter.TRASH_LENGTH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public FileDataSourceImplExt(String f) throws FileNotFoundException {
        fc = new FileInputStream(new File(f)).getChannel();
        try {
            ByteBuffer buffer = ByteBuffer.allocate(Encrypter.TRASH_LENGTH);
            do {
                fc.read(ByteBuffer.allocate(Encrypter.TRASH_LENGTH));
            } while (buffer.remaining() < Encrypter.TRASH_LENGTH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the channel as it is, so the prefix is skipped from its current position rather than
     * from the file start.
     */
    public FileDataSourceImplExt(FileChannel fc) {
        this.fc = fc;
        try {
            ByteBuffer buffer = ByteBuffer.allocate(Encrypter.TRASH_LENGTH);
            do {
                fc.read(ByteBuffer.allocate(Encrypter.TRASH_LENGTH));
            } while (buffer.remaining() < Encrypter.TRASH_LENGTH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        return fc.read(byteBuffer);
    }

    @Override
    public long size() throws IOException {
        // Reports the full channel size, skipped prefix included.
        return fc.size();
    }


    @Override
    public long position() throws IOException {
        return fc.position();
    }

    @Override
    public void position(long nuPos) throws IOException {
        // Positions are absolute in the file, so position(0) points at the start of the prefix,
        // not at the data after it.
        fc.position(nuPos);
    }

    @Override
    public long transferTo(long startPosition, long count, WritableByteChannel sink) throws IOException {
        // Like map, this uses absolute file positions and leaves the channel position unchanged.
        return fc.transferTo(startPosition, count, sink);
    }

    @Override
    public ByteBuffer map(long startPosition, long size) throws IOException {
        // The mapping is read-only, so writing to the returned buffer throws
        // ReadOnlyBufferException.
        return fc.map(FileChannel.MapMode.READ_ONLY, startPosition, size);
    }

    @Override
    public void close() throws IOException {
        fc.close();
    }
}
