package welsazo.nlt.com.welsazo.controller.VideoUtills;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import welsazo.nlt.com.welsazo.TestDevice;

@RunWith(RobolectricTestRunner.class)
public class MediaHelperTest {

    @Test
    public void readsAnMp4AndGivesZeroForAnythingElse() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Uri clip = Uri.parse(TestDevice.copyMedia("clip_b.mp4", new File(dir, "b.mp4")));
        assertEquals(3000, MediaHelper.GetDuration(clip), 100);
        assertEquals(64, MediaHelper.GetWidth(clip));
        assertEquals(48, MediaHelper.GetHeight(clip));

        File text = new File(dir, "notes.mp4");
        try (FileWriter writer = new FileWriter(text)) {
            writer.write("not a video");
        }
        assertEquals(0, MediaHelper.GetDuration(Uri.parse(text.getPath())));
        assertEquals(0, MediaHelper.GetWidth(Uri.parse(text.getPath())));
        assertEquals(0, MediaHelper.GetHeight(Uri.parse(text.getPath())));
    }
}
