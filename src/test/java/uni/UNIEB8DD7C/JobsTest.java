/*
 * Robolectric tests that drive the plug-in modules through UniAppHost the way a page would. Each
 * call is a "Module.method(json)" line, and its single callback answer is read back from ANSWERS.
 * Before each test, ScreenCaptureKit's static fields are set to fixed values and the host is
 * rebuilt, so modules, answers, services and the Activity start fresh. The tests cover screen and
 * window shots, screen recording, the capture service from consent to stop, refused consent, a
 * missing Activity and WeChat's callback activity.
 */
package uni.UNIEB8DD7C;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uni.UNIEB8DD7C.UniAppHost.ANSWERS;
import static uni.UNIEB8DD7C.UniAppHost.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.alibaba.fastjson.JSONObject;
import com.jalrivel.snplugin.PhotoUtils;
import com.jalrivel.snplugin.ScreenCaptureKit;
import com.jalrivel.snplugin.ScreenCaptureKitModule;
import com.jalrivel.snplugin.ScreenCaptureService;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import uni.UNIEB8DD7C.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Compared against the class names of the running services that StartedServices lists.
     */
    private static final String SERVICE = ScreenCaptureService.class.getName();

    @Before
    public void start() throws Exception {
        // Static fields outlive a test within the same JVM, so they are reset here before start
        // creates new module instances.
        ScreenCaptureKit.mIntent = null;
        ScreenCaptureKit.isStarting = true;
        ScreenCaptureKit.name = null;
        ScreenCaptureKit.requestCapturePermissionCallback = null;
        ScreenCaptureKit.stopCaptureCallback = null;
        UniAppHost.start();
    }

    /**
     * Calls as a page does and returns the one answer that the call got.
     */
    private static JSONObject answer(String line) throws Exception {
        // Precondition: the call produces exactly one new answer. A call that answers nothing, or
        // that throws and is only printed, fails this assertEquals.
        int before = ANSWERS.size();
        UniAppHost.call(line);
        assertEquals(before + 1, ANSWERS.size());
        return (JSONObject) ANSWERS.get(before);
    }

    private static Bitmap picture(String path) throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get(path));
        // decodeByteArray returns null for bytes that are not an image, so the assertion names the
        // file that failed to decode.
        Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(path, bitmap);
        return bitmap;
    }

    @Test
    public void screenShotIsJpegOfTheScreenAsFileOrBase64() throws Exception {
        // The first shot runs with consent refused, and its answer is never checked. The test only
        // asserts that the next shot, with consent granted, still answers tag 0.
        UniAppHost.deny = true;
        UniAppHost.call("ScreenShot.screenShot({})");
        UniAppHost.deny = false;
        JSONObject shot = answer("ScreenShot.screenShot({})");
        assertEquals(0, shot.getIntValue("tag"));
        Bitmap bitmap = picture(shot.getString("img").substring("file://".length()));
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        assertEquals(screen, new Point(bitmap.getWidth(), bitmap.getHeight()));
        // A blank or single-colour frame would have the same pixel at (5,5) and at the centre, so
        // this inequality proves that real content was drawn.
        assertNotEquals("action bar and content", bitmap.getPixel(5, 5), bitmap.getPixel(screen.x / 2, screen.y / 2));

        // With base64 true, img holds the JPEG bytes as a base64 string, and width 80 scales the
        // picture to 80 pixels wide.
        byte[] jpeg = Base64.getDecoder().decode(answer("ScreenShot.screenShot({\"base64\":true,\"width\":80})").getString("img"));
        assertEquals(80, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void screenRecordStopsOnlyWhenRecording() throws Exception {
        // A stop before any start answers success false.
        assertFalse(answer("ScreenShot.stopScreenRecord()").getBooleanValue("success"));
        String path = new File(activity.getExternalFilesDir(null), "r.mp4").getPath();
        assertTrue(answer("ScreenShot.startScreenRecord({\"path\":\"" + path + "\"})").getBooleanValue("success"));
        JSONObject stopped = answer("ScreenShot.stopScreenRecord()");
        assertTrue(stopped.getBooleanValue("success"));
        // The stop answer carries the same path that the start was given.
        assertEquals(path, stopped.getString("path"));
    }

    @Test
    public void windowShotIsJpegOfTheWindow() throws Exception {
        JSONObject shot = answer("ScreenShot.windowShot({})");
        assertEquals(0, shot.getIntValue("tag"));
        Bitmap bitmap = picture(shot.getString("img").substring("file://".length()));
        // The window shot matches the decor view's width, not necessarily the full screen's.
        assertEquals(activity.getWindow().getDecorView().getWidth(), bitmap.getWidth());
    }

    @Test
    public void moveTaskToBack() throws Exception {
        UniAppHost.call("ScreenShot.moveTaskToBack()");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void captureRunsFromConsentToStop() throws Exception {
        // Granting consent answers code 0, and the settle inside the call has already run the
        // service start.
        assertEquals(0, answer("ScreenCaptureKit.requestCapturePermission({})").getIntValue("code"));
        assertTrue(PhotoUtils.isServiceExisted(activity, SERVICE));

        JSONObject shot = answer("ScreenCaptureKit.startCapture({\"name\":\"a.jpg\"})");
        assertEquals(0, shot.getIntValue("code"));
        // The name is resolved inside the "capture" folder of external files.
        assertEquals(new File(activity.getExternalFilesDir("capture"), "a.jpg").getPath(), shot.getString("result"));
        picture(shot.getString("result"));

        // The first stop answers code -1 and the service is no longer listed. A second stop then
        // answers code 0.
        assertEquals(-1, answer("ScreenCaptureKit.stopCapture()").getIntValue("code"));
        assertFalse(PhotoUtils.isServiceExisted(activity, SERVICE));
        assertEquals(0, answer("ScreenCaptureKit.stopCapture()").getIntValue("code"));
    }

    @Test
    public void refusedConsentStopsTheService() throws Exception {
        answer("ScreenCaptureKit.requestCapturePermission({})");
        UniAppHost.deny = true;
        // The refused second request answers -1, stops the service the first request started and
        // clears ScreenCaptureKit.mIntent.
        assertEquals(-1, answer("ScreenCaptureKit.requestCapturePermission({})").getIntValue("code"));
        assertFalse(PhotoUtils.isServiceExisted(activity, SERVICE));
        assertNull(ScreenCaptureKit.mIntent);
        // Called with empty arrays; the test fails only if this throws.
        UniAppHost.MODULES.get("ScreenCaptureKit").onRequestPermissionsResult(1, new String[0], new int[0]);
    }

    @Test
    public void startCaptureAsksWaitsAndKeepsToItsFolder() throws Exception {
        ScreenCaptureKitModule module = (ScreenCaptureKitModule) UniAppHost.MODULES.get("ScreenCaptureKit");
        // Called directly, with no settle afterwards, so the consent request is left pending for
        // the checks below.
        module.startCapture(JSONObject.parseObject("{\"name\":\"a.jpg\"}"), UniAppHost.callback("startCapture"));
        assertNotNull("asks for consent", shadowOf(activity).peekNextStartedActivityForResult());
        // answerConsent grants the consent. ANSWERS was cleared by start, so index 0 holds
        // startCapture's answer.
        UniAppHost.answerConsent();
        assertEquals(0, ((JSONObject) ANSWERS.get(0)).getIntValue("code"));
        // When this call runs, the service start requested after the consent has not been run yet,
        // because StartedServices.run is only called inside settle.
        assertEquals("正在启动服务，请稍后", answer("ScreenCaptureKit.startCapture({})").getString("result"));

        // A name that climbs out of the capture folder is refused with -1, and no file appears one
        // folder up.
        assertEquals(-1, answer("ScreenCaptureKit.startCapture({\"name\":\"../x.jpg\"})").getIntValue("code"));
        assertFalse(new File(activity.getExternalFilesDir(null), "x.jpg").exists());

        answer("ScreenCaptureKit.stopCapture()");
        // After a stop, startCapture asks for consent again instead of reusing the earlier one.
        module.startCapture(new JSONObject(), UniAppHost.callback("startCapture"));
        assertNotNull("asks again", shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void captureNeedsAnActivity() {
        ScreenCaptureKitModule module = new ScreenCaptureKitModule();
        // The instance wraps the Application, not an Activity, so requestCapturePermission has no
        // Activity to work with and answers -1.
        module.mUniSDKInstance = new AbsSDKInstance(activity.getApplication());
        module.requestCapturePermission(new JSONObject(), UniAppHost.callback("requestCapturePermission"));
        assertEquals(-1, ((JSONObject) ANSWERS.get(0)).getIntValue("code"));
        assertSame(activity, PhotoUtils.findActivity(new ContextWrapper(activity)));
        assertNull(PhotoUtils.findActivity(activity.getApplication()));
    }

    @Test
    public void wxEntryActivityOpensByItsNameAndCloses() throws Exception {
        // The activity is addressed by a string name so that the manifest entry under that name is
        // what gets checked.
        ComponentName name = new ComponentName(activity, "uni.UNIEB8DD7C.wxapi.WXEntryActivity");
        assertTrue(activity.getPackageManager().getActivityInfo(name, 0).exported);
        Activity opened = Robolectric.buildActivity(WXEntryActivity.class, new Intent().setComponent(name)).setup().get();
        // The activity finishes itself during setup.
        assertTrue(opened.isFinishing());
    }
}
