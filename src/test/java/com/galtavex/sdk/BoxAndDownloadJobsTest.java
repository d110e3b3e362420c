/*
 * Drives the SDK's game-box launcher, the game update, pay icon loading and the image upload
 * against a test server whose shared State each test fills in before starting the game. Most tests
 * seed State (gameBoxInfo, files, update, switches or payMethods), start the game through
 * SdkTestSupport, trigger the SDK call, then poll with waitUntil until an activity, toast,
 * drawable or callback shows up. The box and update paths end in an ACTION_VIEW installer intent
 * whose content URI names the downloaded file; installerStarted checks that intent and downloaded
 * maps it back to a file in the download directory. The @After hook clears the State fields these
 * tests change so later tests do not inherit them.
 */
package com.galtavex.sdk;

import static com.galtavex.sdk.SdkTestSupport.login;
import static com.galtavex.sdk.SdkTestSupport.nextActivity;
import static com.galtavex.sdk.SdkTestSupport.server;
import static com.galtavex.sdk.SdkTestSupport.startGame;
import static com.galtavex.sdk.SdkTestSupport.string;
import static com.galtavex.sdk.SdkTestSupport.view;
import static com.galtavex.sdk.SdkTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.ResponseCallback;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.data.SdkConfig;
import com.galtavex.sdk.tools.BoxLauncher;
import com.galtavex.sdk.tools.UpdateHelper;
import com.galtavex.sdk.tools.upload.ImageUploader;
import com.galtavex.sdk.view.AccountSelectorActivity;
import com.galtavex.sdk.view.PayGameActivity;
import com.galtavex.sdk.view.StartBoxActivity;
import com.galtavex.stub.server.State;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The game box, the game update, images, the image upload and a resumed download. */
@RunWith(SdkTestSupport.ProvidersAtStartRunner.class)
public class BoxAndDownloadJobsTest {

    /**
     * The test expects the launch intent to target exactly this class name, so the installed box
     * package is given an activity with this name.
     */
    private static final String BOX_ACTIVITY = "com.galtavex.box.module.main.IntentFilterActivity";
    /**
     * One 10,000-byte payload, served both as the box APK and as the update APK; it is built from
     * a fixed formula, so its MD5 is the same in every test.
     */
    private static final byte[] APK = apk();

    /**
     * Runs after every test in this class. It only removes the BOX_UPGRADE_TIP switch and leaves
     * other switches alone, but it empties payMethods entirely.
     */
    @After
    public void clearStandIn() {
        // Changes are made under the State's lock, as the other writes to shared State in these
        // tests are.
        State state = server().state();
        synchronized (state) {
            state.gameInfo = null;
            state.startNotice = null;
            state.gameBoxInfo = null;
            state.update = null;
            state.payMethods.clear();
            state.switches.removeIf(s -> "BOX_UPGRADE_TIP".equals(s.get("key")));
        }
    }

    @Test
    public void theLoginNoticeOpensTheInstalledBoxWithTheActionsExtras() {
        // gameId 42 is expected back as the string "42" in the sdk_key_params map of the launch
        // intent.
        server().state().gameInfo = State.item("gameId", 42);
        server().state().startNotice = State.item("noticeId", 1, "title", "Servers stop", "content", "Claim in the box");
        Activity game = startGame();
        long userId = login().getUserId();
        // Installs a package under the box's package name with one activity entry, so the launcher
        // finds the box already present and launches it instead of downloading.
        PackageInfo box = new PackageInfo();
        box.packageName = BoxLauncher.getBoxPackage();
        ActivityInfo entry = new ActivityInfo();
        entry.name = BOX_ACTIVITY;
        entry.packageName = box.packageName;
        box.activities = new ActivityInfo[]{entry};
        shadowOf(game.getPackageManager()).installPackage(box);

        // A second login call, after the one from SdkTestSupport, opens the account selector,
        // which shows the start notice.
        KwSDK.login(game, null);
        nextActivity(AccountSelectorActivity.class);
        waitUntil("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper before looking for the next
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        StartBoxActivity screen = nextActivity(StartBoxActivity.class);
        // getNextStartedActivity consumes the intent, so it is read only once, after
        // StartBoxActivity has started the box.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(box.packageName, started.getComponent().getPackageName());
        assertEquals(BOX_ACTIVITY, started.getComponent().getClassName());
        // The box receives action 3 for this path, and the params map holds both ids as strings.
        assertEquals(3, started.getIntExtra("sdk_key_action", 0));
        HashMap<?, ?> params = (HashMap<?, ?>) started.getSerializableExtra("sdk_key_params");
        assertEquals("42", params.get("sdk_key_game_id"));
        assertEquals(String.valueOf(userId), params.get("sdk_key_uid"));
        // The screen finishes once the box is launched, unlike the download path below, where it
        // stays open.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void openBoxDownloadsChecksAndInstallsTheBoxWhenItIsMissing() throws Exception {
        // With no box installed and a matching MD5, opening the box downloads the APK, checks it
        // and hands it to the installer.
        StartBoxActivity screen = openMissingBox("box-" + System.nanoTime(), md5(APK), APK);
        Intent installer = installerStarted(screen);
        // The progress bar and the progress text both end at 100 once the whole file has arrived.
        assertEquals(100, ((ProgressBar) view(screen.getWindow().getDecorView(), "pb")).getProgress());
        assertEquals(string("kw_download_progress") + "100%",
                ((TextView) view(screen.getWindow().getDecorView(), "tvProgress")).getText().toString());
        assertArrayEquals(APK, Files.readAllBytes(downloaded(screen, installer).toPath()));
        // The screen stays open after starting the installer; only the failure path finishes it.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aFailedDownloadOrAWrongMd5ShowsItsMessageAndInstallsNothing() throws Exception {
        for (byte[] served : Arrays.asList(null, APK)) {
            // null: the stand-in has no such file (404); APK: its MD5 is not the one announced.
            StartBoxActivity screen = openMissingBox("box-" + System.nanoTime(), md5(new byte[]{1}), served);
            // On failure the screen finishes itself and shows kw_open_box_fail as a toast.
            waitUntil("the box screen to finish", screen::isFinishing);
            assertEquals(string("kw_open_box_fail"), ShadowToast.getTextOfLatestToast());
            // No installer intent may have been started in either case.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }

    @Test
    public void anInterruptedBoxDownloadIsResumedFromItsPartialFile() throws Exception {
        // nanoTime keeps names unique, so files left in the shared State by earlier tests cannot
        // be picked up.
        String name = "box-" + System.nanoTime();
        server().state().files.put(name + ".apk", APK);
        Activity game = startGameWithBox(name, md5(APK));
        // Writes the first 1000 bytes of the APK as the .apk.tmp file in the download directory,
        // as an interrupted download would leave it.
        File partial = new File(game.getExternalFilesDir("download"), name + ".apk.tmp");
        Files.write(partial.toPath(), Arrays.copyOf(APK, 1000));

        BoxLauncher.openBox(game, 4);
        StartBoxActivity screen = nextActivity(StartBoxActivity.class);
        Intent installer = installerStarted(screen);
        // The finished file must equal the full APK, and the .tmp file must no longer exist once
        // the download completes.
        assertArrayEquals(APK, Files.readAllBytes(downloaded(screen, installer).toPath()));
        assertFalse(partial.exists());
        assertEquals(string("kw_download_progress") + "100%",
                ((TextView) view(screen.getWindow().getDecorView(), "tvProgress")).getText().toString());
    }

    @Test
    public void anAnnouncedUpdateIsConfirmedDownloadedCheckedAndInstalled() throws Exception {
        String name = "game-" + System.nanoTime() + ".apk";
        State state = server().state();
        state.files.put(name, APK);
        // updateType 1 with the file's download url and its MD5 as sign; the BOX_UPGRADE_TIP
        // switch with status 1 is also turned on.
        state.update = State.item("updateType", 1, "gameInfo", State.item("downloadUrl", name, "sign", md5(APK)));
        state.switches.add(State.item("key", "BOX_UPGRADE_TIP", "status", 1));
        Activity game = startGame();
        login();

        KwSDK.login(game, null);
        AccountSelectorActivity selector = nextActivity(AccountSelectorActivity.class);
        waitUntil("the update question", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        // The account selector asks first with kw_update_tips; only the positive button starts the
        // download.
        assertEquals(string("kw_update_tips"), shadowOf(question).getMessage().toString());
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent installer = installerStarted(selector);
        File apk = UpdateHelper.getApkFile(selector);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        // The installer URI's last segment names the same file that UpdateHelper.getApkFile
        // returns.
        assertEquals(apk.getName(), installer.getData().getLastPathSegment());
    }

    @Test
    public void anApkLeftFromBeforeIsRemovedAtInit() throws Exception {
        // Leaves a complete APK at the path UpdateHelper uses; a full init must delete it.
        File left = UpdateHelper.getApkFile(RuntimeEnvironment.getApplication());
        Files.write(left.toPath(), APK);
        SdkConfig.commonParams.clear(); // a new process: init runs in full
        startGame();
        assertFalse(left.exists());
    }

    @Test
    public void payIconsLoadFromTheStandInAndThenFromTheCache() throws Exception {
        // The icon is a 3x2 PNG, so its size identifies the bitmap shown as the one served.
        String icon = "icon-" + System.nanoTime() + ".png";
        server().state().files.put(icon, png(3, 2));
        server().state().payMethods.add(State.item("channel", "KWAlipayNative", "title", "Alipay", "iconUrl", icon));
        Activity game = startGame();
        login();

        // Two passes: the first loads the icon from the server, then the file is removed, so the
        // second pass can only get it from the cache.
        for (int time = 0; time < 2; time++) {
            // Each pass uses its own order id, "cp-0" then "cp-1".
            KwSDK.pay(game, new KwPayInfo(600, "gems", "cp-" + time), null);
            PayGameActivity pay = nextActivity(PayGameActivity.class);
            ListView list = view(pay.getWindow().getDecorView(), "listView");
            waitUntil("the pay methods", () -> list.getAdapter() != null);
            // getView builds row 0 of the pay methods list; the icon arrives asynchronously, so
            // the test waits for a BitmapDrawable.
            ImageView iv = view(list.getAdapter().getView(0, null, list), "ivIcon");
            waitUntil("the icon", () -> iv.getDrawable() instanceof BitmapDrawable);
            Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
            assertEquals(3, shown.getWidth());
            assertEquals(2, shown.getHeight());
            // The second time the stand-in no longer has the file: the icon comes from the cache.
            server().state().files.remove(icon);
        }
    }

    @Test
    public void uploadPutsTheEncodedBitmapWhereTheTokenSays() {
        startGame();
        String name = "avatar-" + System.nanoTime() + ".jpg";
        Object[] reply = new Object[1];
        // A 4x4 bitmap is uploaded under a unique file name into the "avatars" bucket.
        ImageUploader.upload(name, "avatars", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), callback(reply));
        waitUntil("the upload", () -> reply[0] != null);
        ResponseEnvelope<?> response = (ResponseEnvelope<?>) reply[0];
        assertTrue(response.isSuccess());
        // The result map's url must be the server's base URL + "/files/" + the file name, and the
        // server must have stored a non-empty body under that name.
        assertEquals(server().baseUrl() + "/files/" + name, ((Map<?, ?>) response.getResult()).get("url"));
        assertTrue(server().state().files.get(name).length > 0);
    }

    @Test
    public void uploadWithAnEmptyFileOrBucketNameFailsAndSendsNothing() {
        startGame();
        // First an empty file name, then an empty bucket name.
        for (String[] names : new String[][]{{"", "avatars"}, {"avatar-x.jpg", ""}}) {
            Object[] reply = new Object[1];
            ImageUploader.upload(names[0], names[1], Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), callback(reply));
            // The reply is read without waitUntil, so the test requires the failure to be
            // delivered before upload returns.
            assertEquals(string("kw_file_exception"), ((KwRequestException) reply[0]).getMessage());
        }
        // Nothing may have been stored under the file name from the second pass.
        assertFalse(server().state().files.containsKey("avatar-x.jpg"));
    }

    // ---- helpers

    private static StartBoxActivity openMissingBox(String name, String md5, byte[] served) {
        // A file is put only when served is non-null; with null, the server has nothing at the
        // announced url.
        if (served != null) {
            server().state().files.put(name + ".apk", served);
        }
        Activity game = startGameWithBox(name, md5);
        // Asks to open the box with 5, with no box package installed, then returns the screen that
        // performs the download.
        BoxLauncher.openBox(game, 5);
        return nextActivity(StartBoxActivity.class);
    }

    private static Activity startGameWithBox(String name, String md5) {
        // The announced md5 need not match the served bytes, which lets the failure test announce
        // a wrong one.
        server().state().gameBoxInfo = State.item("apkName", name, "downloadUrl", name + ".apk", "md5", md5);
        return startGame();
    }

    /** Waits until the screen started the system installer and returns its intent. */
    private static Intent installerStarted(Activity screen) {
        // Waiting also stops when the screen finishes, so a failed download ends the wait early
        // instead of running to the timeout.
        waitUntil("the installer", () -> screen.isFinishing()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The content URI must use the app's own package name + ".download" as its authority.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".download", installer.getData().getAuthority());
        return installer;
    }

    private static File downloaded(Activity screen, Intent installer) {
        // Relies on the URI's last path segment being the file's name inside the download
        // directory.
        return new File(screen.getExternalFilesDir("download"), installer.getData().getLastPathSegment());
    }

    private static ResponseCallback<Object> callback(Object[] reply) {
        // Stores either the envelope or the exception in reply[0], so a test waiting for non-null
        // catches both outcomes; onStart is ignored.
        return new ResponseCallback<Object>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onNext(ResponseEnvelope<Object> response) {
                reply[0] = response;
            }

            @Override
            public void onFailure(KwRequestException e) {
                reply[0] = e;
            }
        };
    }

    private static byte[] apk() {
        byte[] apk = new byte[10000];
        for (int i = 0; i < apk.length; i++) {
            // Byte values wrap: for i = 7, 7*31 + 7/7 = 218, which becomes (byte) -38.
            apk[i] = (byte) (i * 31 + i / 7);
        }
        return apk;
    }

    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size encoded as PNG; only its width and height are
        // checked.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // %02x prints a negative byte as unsigned, so -38 gives "da", and the 16-byte digest
            // gives 32 lowercase hex characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
