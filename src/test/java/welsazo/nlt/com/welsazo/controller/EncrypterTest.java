/*
 * Runs Encrypter and TrimVideoUtils on real MP4 files that TestDevice.copyMedia copies into the
 * app's files directory. One test encrypts a clip, decrypts it to a new path and requires the same
 * bytes back. The other cuts a span from a longer clip and measures the result's duration.
 */
package welsazo.nlt.com.welsazo.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.utils.TrimVideoUtils;
import welsazo.nlt.com.welsazo.controller.VideoUtills.MediaHelper;

import android.net.Uri;

import static org.junit.Assert.assertEquals;

/** The file-level library calls: Encrypter and TrimVideoUtils on small real MP4s. */
@RunWith(RobolectricTestRunner.class)
public class EncrypterTest {

    @Test
    public void encryptThenDecryptGivesTheOriginalBytesBack() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String clip = TestDevice.copyMedia("clip_a.mp4", new File(dir, "secret.mp4"));
        byte[] original = Files.readAllBytes(new File(clip).toPath());

        String encrypted = new Encrypter(clip).encrypt();
        // The encrypted file must differ from the plain bytes, so an encrypt that only copied the
        // file would fail here.
        assertFalse(Arrays.equals(original, Files.readAllBytes(new File(encrypted).toPath())));
        File restored = new File(dir, "restored.mp4");
        // decrypt writes to the given path and must return true.
        assertTrue(new Encrypter(encrypted).decrypt(restored.getPath()));

        assertArrayEquals(original, Files.readAllBytes(restored.toPath()));
    }

    @Test
    public void trimKeepsOnlyTheAskedSpan() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        String clip = TestDevice.copyMedia("clip_b.mp4", new File(dir, "long.mp4"));
        File trimmed = new File(dir, "short.mp4");

        // Keeps the span from 1000 to 2000, so the output should last about 1000.
        TrimVideoUtils.startTrim(clip, trimmed.getPath(), 1000, 2000);

        // The duration check allows 150 either way.
        assertEquals(1000, MediaHelper.GetDuration(Uri.parse(trimmed.getPath())), 150);
    }
}
