/*
 * Drives the finish screen's sharing flows under Robolectric and checks what each one hands off:
 * an ACTION_SEND intent to Instagram, an account pick and then an upload request to the YouTube
 * app, a Facebook login and then a named post, and a Dropbox sign-in and then an upload. setUp
 * opens the finish screen on a prepared project, takes the third project item's video as the file
 * to share, and logs Facebook out. Outcomes are read from the latest dialog's title or content
 * text and from files written under the app's files folder (facebook/ and dropbox/).
 */
package welsazo.nlt.com.welsazo.controller.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.orhanobut.hawk.Hawk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import welsazo.nlt.com.welsazo.FinishScreen;
import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.TestDevice;
import welsazo.nlt.com.welsazo.activity.FinishActivity;
import welsazo.nlt.com.welsazo.activity.SettingsActivity;
import welsazo.nlt.com.welsazo.controller.ProjectController;
import welsazo.nlt.com.welsazo.controller.SocialController;
import welsazo.nlt.com.welsazo.utils.Utils;

/**
 * Sharing the finished video from the finish screen. Instagram and YouTube are other apps, and
 * the Facebook and Dropbox services are the stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Kept as a controller, not just the activity, so the Dropbox test can pause and resume the
     * screen.
     */
    private ActivityController<FinishActivity> screen;
    private FinishActivity activity;
    private String video;

    @Before
    public void setUp() throws Exception {
        screen = FinishScreen.open(FinishScreen.prepareProject());
        activity = screen.get();
        // Index 2 is the third item; the tests that call shareVideo directly send this file.
        video = ProjectController.get().localProject.getItems().get(2).getVideoPath();
        // Without a Facebook session, each Facebook share must start with a login request, which
        // the Facebook tests expect as the next started activity.
        SocialController.getInstance().logOut(SocialController.SOCIAL_TYPE_FB);
    }

    /**
     * Reads the text of a view in the most recent dialog; if no dialog has been shown,
     * getLatestDialog gives null and this throws, which is why the Dropbox poll checks for null
     * first.
     */
    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void instagramChoiceSendsTheFinishedVideoToInstagram() {
        // The share button opens a popup list of resolutions, and the second row (position 1) is
        // picked before the first share-grid entry, Instagram, is chosen.
        activity.findViewById(R.id.share_image_finish).performClick();
        android.widget.ListView resolutions = (android.widget.ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.popup_list);
        shadowOf(resolutions).performItemClick(1);
        ((GridView) activity.findViewById(R.id.share_menu_list)).performItemClick(null, 0, 0);

        // One-element array, so the polling lambda can keep the intent it finds; lambdas may only
        // capture effectively final locals.
        Intent[] sent = new Intent[1];
        // Polls for up to 60000 ms because the send only happens after the resize finishes.
        assertTrue(TestDevice.idleUntil(() -> (sent[0] = shadowOf(activity).getNextStartedActivity()) != null, 60000));
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals("com.instagram.android", sent[0].getPackage());
        // The video shared is the one resized to the chosen resolution.
        assertEquals(Uri.fromFile(new File(Utils.prepareConvertedPath(
                        Utils.getStorageDirectory(1) + Utils.getFinishedVideoName(), -1, null).toString())),
                sent[0].getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void instagramMissingShowsAnError() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any intent
        // that no installed activity resolves, so the Instagram intent fails and the missing-app
        // dialog is shown.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        SocialController.getInstance().shareVideo(activity, video, SocialController.SOCIAL_TYPE_INSTAGRAM);
        assertEquals("Instagram not found", dialogText(R.id.sweet_title));
    }

    @Test
    public void youTubeAsksForAnAccountOnceThenSendsTheVideo() {
        // With no saved account, the first share has to launch the account picker.
        Hawk.delete(SettingsActivity.PREF_ACCOUNT_NAME);
        SocialController.getInstance().shareVideo(activity, video, SocialController.SOCIAL_TYPE_YOUTUBE);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleManager.REQUEST_ACCOUNT_PICKER, chooser.requestCode);
        // The account name comes back as the picker's result, as AccountManager's chooser would
        // return it.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "someone@example.com"));

        ShadowActivity.IntentForResult upload = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleManager.REQUEST_UPLOAD, upload.requestCode);
        assertEquals("com.google.android.youtube", upload.intent.getPackage());
        assertEquals(Uri.fromFile(new File(video)), upload.intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // An OK result from the YouTube app is what shows the success dialog.
        shadowOf(activity).receiveResult(upload.intent, Activity.RESULT_OK, new Intent());
        assertEquals("Video sent to YouTube", dialogText(R.id.sweet_title));

        // The second share goes straight to the upload request because the account chosen above is
        // now stored in Hawk.
        SocialController.getInstance().shareVideo(activity, video, SocialController.SOCIAL_TYPE_YOUTUBE);
        assertEquals(GoogleManager.REQUEST_UPLOAD, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals("someone@example.com", Hawk.get(SettingsActivity.PREF_ACCOUNT_NAME));
    }

    private File[] facebookPosts() {
        File[] posts = new File(activity.getFilesDir(), "facebook").listFiles();
        // listFiles gives null while the facebook folder does not exist yet, so an empty array is
        // returned to keep the length checks simple.
        return posts == null ? new File[0] : posts;
    }

    @Test
    public void facebookLogsInAsksANameAndPostsTheVideo() {
        SocialController.getInstance().shareVideo(activity, video, SocialController.SOCIAL_TYPE_FB);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, login.requestCode);
        // RESULT_OK through the login request is what makes the login succeed and opens the name
        // prompt.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent());

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.sweet_edit)).setText("Beach day");
        ShadowDialog.getLatestDialog().findViewById(R.id.sweet_confirm).performClick();

        // The name typed into the prompt appears inside the confirmation text.
        assertEquals("Video Beach day posted into Facebook", dialogText(R.id.sweet_content));
        assertEquals(1, facebookPosts().length);
        // Matching lengths show that the whole video was written as the post.
        assertEquals(new File(video).length(), facebookPosts()[0].length());

        SocialController.getInstance().logOut(SocialController.SOCIAL_TYPE_FB);
        // After logging out, the same share asks for a login again instead of posting.
        SocialController.getInstance().shareVideo(activity, video, SocialController.SOCIAL_TYPE_FB);
        assertEquals(LoginManager.LOGIN_REQUEST_CODE, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void facebookLoginCancelledAsksNoNameAndPostsNothing() {
        SocialController.getInstance().shareVideo(activity, video, SocialController.SOCIAL_TYPE_FB);
        // Taken before the cancelled result, so a name prompt opened afterwards would replace it
        // as the latest dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, new Intent());

        assertSame("a name prompt was shown", before, ShadowDialog.getLatestDialog());
        assertEquals(0, facebookPosts().length);
    }

    @Test
    public void dropboxSignsInKeepsTheTokenAndUploads() {
        SocialController.getInstance().shareVideo(activity, video, SocialController.SOCIAL_TYPE_DROPBOX);
        // The pause and resume stand for returning from the Dropbox sign-in; the test relies on
        // the upload starting once the screen resumes.
        screen.pause().resume();

        assertTrue(TestDevice.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ("Video " + new File(video).getName() + " loaded into DropBox").equals(dialogText(R.id.sweet_content)), 5000));
        // File(parent, child) appends the whole video path under dropbox/, so this mirrors the
        // path that was uploaded.
        assertTrue(new File(new File(activity.getFilesDir(), "dropbox"), video).exists());
        assertNotNull(Hawk.get(SettingsActivity.DROPBOX_ACCESS_TOKEN));

        // A video that is gone is not reported as loaded.
        SocialController.getInstance().shareVideo(activity, new File(activity.getFilesDir(), "gone.mp4").getPath(),
                SocialController.SOCIAL_TYPE_DROPBOX);
        // A missing source file has to end in the Error dialog, not in the loaded message.
        assertTrue(TestDevice.idleUntil(() -> "Error".equals(dialogText(R.id.sweet_title)), 5000));
    }
}
