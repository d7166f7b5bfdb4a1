/*
 * Robolectric tests drive MainActivity through its menu, camera, gallery pick, shot, camera
 * toggle, back, more-apps and lifecycle paths, and check what each leaves on screen. A shadow of
 * FaceDetector's native calls reports either no face or one face at a point that each test sets in
 * a static field. The paused Choreographer means animations advance only when idle() moves the
 * main looper's clock on, in 50 ms steps. frame() pushes a preview buffer through the shadow
 * camera and polls the activity's "detected" flag before asserting. click and onlyHandled are
 * static so ShareActivityTest can reuse them.
 */
package com.valroro.smokeeye;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.FaceDetector;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowFaceDetector.class)
public class MainActivityTest {

    /** Stands in for the device's face engine: finds the test's face, if any, in an RGB_565 bitmap. */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * Static, so the test and whatever FaceDetector the app creates see the same value. null
         * means "no face". start() resets it because static state outlives a test.
         */
        static PointF face;

        @Implementation
        protected int fft_detect(Bitmap bitmap) {
            // Any bitmap config other than RGB_565 throws here, so a test fails if the app hands
            // the detector another config.
            if (bitmap.getConfig() != Bitmap.Config.RGB_565)
                throw new IllegalArgumentException("Only RGB_565 is supported");
            // The returned count is 0 or 1 and never more, so fft_get_face is only reached with
            // index 0 and ignores i.
            return face == null ? 0 : 1;
        }

        @Implementation
        protected void fft_get_face(FaceDetector.Face result, int i) {
            // The mid point is the test's face point. The eyes distance is fixed at 40, so the
            // tests expect eyes 20 px either side: face (100,150) gives left 80 and right 120;
            // face (60,70) gives left 40.
            ReflectionHelpers.setField(result, "mMidPointX", face.x);
            ReflectionHelpers.setField(result, "mMidPointY", face.y);
            ReflectionHelpers.setField(result, "mEyesDist", 40f);
        }
    }

    /**
     * The controller is kept so the lifecycle test can pause, resume, stop and destroy the
     * activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Nothing listens on stat_url here: the app starts all the same.
        ShadowFaceDetector.face = null;
        // Frames run as the clock is idled on: the smoke's animations never stop of themselves.
        ShadowChoreographer.setPaused(true);
        // setup() runs create, start, resume and makes the view visible. The lifecycle test finds
        // a camera in mCam straight after this without calling surfaceCreated.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Runs the main looper on, a frame at a time for the animations. */
    static void idle(long millis) {
        // The last step is the remainder: idle(120) runs steps of 50, 50 and 20 ms, and idle(10)
        // runs one 10 ms step.
        for (long t = 0; t < millis; t += 50)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - t)));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // One second of looper time lets work and animations started by the click run before the
        // caller asserts.
        idle(1000);
    }

    /** From here on only an intent like this one finds an activity. */
    static void onlyHandled(Activity activity, Intent intent) {
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        // The package and class names are made up. They only need to be non-empty for the shadow
        // PackageManager to treat the intent as resolvable.
        handler.activityInfo.packageName = "handler";
        handler.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, handler);
        // With checkActivities on, startActivity throws ActivityNotFoundException for any intent
        // that resolves to nothing. This is how tests reach the app's fallback branches.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    private CameraView camera() {
        CameraView cv = activity.findViewById(R.id.camera);
        // The host calls this once the surface exists.
        cv.surfaceCreated(cv.getHolder());
        // Half a second lets whatever surfaceCreated posts run before the test reads mCam.
        idle(500);
        return cv;
    }

    /** Delivers a preview frame with the given face and waits until setFace has done with it. */
    private void frame(CameraView cv, PointF face) throws InterruptedException {
        // The face is set before idling so a detection pass that runs during the idle already sees
        // the new value.
        ShadowFaceDetector.face = face;
        idle(500);
        // The camera is read from CameraView's private field because the shadow camera is what
        // delivers preview callbacks.
        Camera camera = ReflectionHelpers.getField(cv, "mCam");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // width × height × 3 / 2 is the NV21 (YUV 4:2:0) frame size. For example, 640 × 640 gives
        // 614 400 bytes. The size follows the current preview size, so a resized preview gets a
        // matching buffer.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        // This polls at most 200 times with 10 ms sleeps, 2 s in all, and stops at the first true.
        for (int i = 0; i < 200 && !(Boolean) ReflectionHelpers.getField(activity, "detected"); i++)
            Thread.sleep(10);
        // A short idle runs what detection posted to the main looper, so the views show its
        // result.
        idle(10);
    }

    @Test
    public void startShowsMenuThenCamera() {
        assertEquals(View.VISIBLE, visibility(R.id.menu_screen));
        click(activity, R.id.btn_start);
        assertEquals(View.INVISIBLE, visibility(R.id.menu_screen));
        assertEquals(View.VISIBLE, visibility(R.id.camera_screen));
        assertEquals(View.VISIBLE, visibility(R.id.controls));
    }

    @Test
    public void cameraFramePlacesEyesAndSmokeRisesFromThem() throws InterruptedException {
        click(activity, R.id.btn_start);
        CameraView cv = camera();
        frame(cv, new PointF(100, 150));
        // The camera bitmap is expected to be scaled to the CameraView's own size.
        assertEquals(cv.getWidth(), cv.cam_bmp.getWidth());
        assertEquals(cv.getHeight(), cv.cam_bmp.getHeight());
        assertEquals(View.VISIBLE, visibility(R.id.red));
        View left = activity.findViewById(R.id.left_eye), right = activity.findViewById(R.id.right_eye);
        // These are the eye positions from the face point and the shadow's eyes distance of 40:
        // 100 ∓ 20 across, and 150 down.
        assertEquals(80f, left.getX(), 0.01);
        assertEquals(120f, right.getX(), 0.01);
        assertEquals(150f, left.getY(), 0.01);

        ViewGroup resultIn = activity.findViewById(R.id.resultIn);
        int before = resultIn.getChildCount();
        idle(200);
        // Each particle is one child view, so 200 ms after detection the test expects 8 new
        // children.
        assertEquals(before + 8, resultIn.getChildCount());
        float leftCentre = left.getX() + left.getWidth() / 2f, rightCentre = right.getX() + right.getWidth() / 2f;
        for (int i = before; i < before + 8; i++) {
            ImageView p = (ImageView) resultIn.getChildAt(i);
            float x = p.getX() + p.getWidth() / 2f, y = p.getY() + p.getHeight() / 2f;
            // A particle centre counts as "at an eye" if it is within 10 px across of either eye's
            // centre.
            assertTrue(x + " not at an eye", Math.abs(x - leftCentre) < 10 || Math.abs(x - rightCentre) < 10);
            // Vertically, a particle centre must lie no lower than the eye centre and less than 30
            // px above the eye view's top.
            assertTrue(y + " not above the eyes", y <= left.getY() + left.getHeight() / 2f && y > left.getY() - 30);
        }

        frame(cv, null);
        assertEquals(View.INVISIBLE, visibility(R.id.red));
        // Without a face no more smoke comes, and what came is gone after its ten seconds.
        idle(10_500);
        // Idling 10 500 ms outlasts the particles' 10 000 ms life, so every end listener has
        // removed its particles by now.
        assertEquals(4, resultIn.getChildCount());
    }

    @Test
    public void pickedPictureIsCroppedAndSearchedUntilPickCancelled() throws Exception {
        click(activity, R.id.btn_start);
        CameraView cv = camera();
        click(activity, R.id.btn_gallery);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        final File png = new File(activity.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A real 1000 × 200 PNG on disk for the second pick to decode.
            Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri picked = Uri.parse("content://gallery/images/1");
        // A one-element array lets the anonymous cursor read the path that the test changes later.
        final String[] path = {null};
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String column) {
                // Only MediaStore's DATA column is known, at index 0, and it yields the current
                // path.
                return MediaStore.Images.Media.DATA.equals(column) ? 0 : -1;
            }

            @Override
            public String getString(int column) {
                return column == 0 ? path[0] : null;
            }

            @Override
            public void close() {
            }
        });
        // A provider that gives no file path leaves the camera on.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The flag is static, so it is restored straight away for the decode that follows and for
        // later tests.
        ShadowBitmapFactory.setAllowInvalidImageData(true);
        assertEquals(View.INVISIBLE, visibility(R.id.iv));
        // With the failed pick, camera frames are still expected to drive detection.
        frame(cv, new PointF(100, 150));
        assertEquals(View.VISIBLE, visibility(R.id.red));

        path[0] = png.getPath();
        // This face is for the picture's detection, not the camera's.
        ShadowFaceDetector.face = new PointF(60, 70);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle(10);
        ImageView iv = activity.findViewById(R.id.iv);
        Bitmap shown = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        assertEquals(View.VISIBLE, iv.getVisibility());
        // The shown picture is expected to be cropped and scaled to exactly the ImageView's size.
        assertEquals(iv.getWidth(), shown.getWidth());
        assertEquals(iv.getHeight(), shown.getHeight());
        assertEquals(View.VISIBLE, visibility(R.id.red));
        // 40 = 60 − 40/2, from the picture's face point.
        assertEquals(40f, activity.findViewById(R.id.left_eye).getX(), 0.01);

        // Camera frames leave the picture's face alone, until the pick is cancelled.
        frame(cv, null);
        assertEquals(View.VISIBLE, visibility(R.id.red));
        // A cancelled pick with no data intent is expected to hand detection back to the camera.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        frame(cv, null);
        assertEquals(View.INVISIBLE, visibility(R.id.red));
    }

    @Test
    public void detectionGoesOnAfterAFrameOfAnotherSize() throws InterruptedException {
        click(activity, R.id.btn_start);
        CameraView cv = camera();
        frame(cv, null);
        // The host re-creates the surface for a camera of another aspect: frames change size.
        Camera camera = ReflectionHelpers.getField(cv, "mCam");
        Camera.Parameters parameters = camera.getParameters();
        // The 640 × 640 preview makes later frame() buffers that size.
        parameters.setPreviewSize(640, 640);
        camera.setParameters(parameters);
        camera();
        frame(cv, new PointF(100, 150));
        // With a face set, the 640 × 640 frame still leaves the red mark hidden.
        assertEquals(View.INVISIBLE, visibility(R.id.red));
        // The other camera gives the first size again.
        click(activity, R.id.btn_toggle);
        frame(cv, new PointF(100, 150));
        // After the toggle, a frame at the first size is detected again, so detection did not stop
        // after the odd-sized frame.
        assertEquals(View.VISIBLE, visibility(R.id.red));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeFrameFindsFace() throws InterruptedException {
        click(activity, R.id.btn_start);
        frame(camera(), new PointF(100, 150));
        assertEquals(View.VISIBLE, visibility(R.id.red));
    }

    @Test
    public void shotShowsResultAndStopsLoops() {
        click(activity, R.id.btn_start);
        camera();
        click(activity, R.id.btn_shot);
        View resultIn = activity.findViewById(R.id.resultIn);
        Bitmap result = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.result)).getDrawable()).getBitmap();
        // The result bitmap is expected to match resultIn's size.
        assertEquals(resultIn.getWidth(), result.getWidth());
        assertEquals(resultIn.getHeight(), result.getHeight());
        assertEquals(View.VISIBLE, visibility(R.id.result));
        assertEquals(View.INVISIBLE, visibility(R.id.iv));
        assertEquals(View.INVISIBLE, visibility(R.id.controls));
        assertEquals(View.VISIBLE, visibility(R.id.saveMenu));
        int particles = ((ViewGroup) resultIn).getChildCount();
        idle(1000);
        // The child count stays the same across a second, well inside the particles' ten-second
        // life, so no more particles are emitted after the shot.
        assertEquals(particles, ((ViewGroup) resultIn).getChildCount());
    }

    @Test
    public void toggleOpensTheOtherCamera() {
        CameraView cv = camera();
        Camera first = ReflectionHelpers.getField(cv, "mCam");
        click(activity, R.id.btn_toggle);
        Camera second = ReflectionHelpers.getField(cv, "mCam");
        assertTrue(shadowOf(first).isReleased());
        // Camera id 1 is the second camera; toggling again goes back to id 0.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(second).isPreviewing());
        click(activity, R.id.btn_toggle);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void backShowsMenuAndLaterStartDetectsAgain() throws InterruptedException {
        click(activity, R.id.btn_start);
        CameraView cv = camera();
        click(activity, R.id.btn_back);
        assertEquals(View.VISIBLE, visibility(R.id.menu_screen));
        click(activity, R.id.btn_start);
        // Start after back is expected to turn detection on again for the same CameraView.
        frame(cv, new PointF(100, 150));
        assertEquals(View.VISIBLE, visibility(R.id.red));
    }

    @Test
    public void moreAppsOpensMarketOrElseWebPage() {
        click(activity, R.id.btn_more);
        // First try is a market: link, which Robolectric records without checking that anything
        // handles it.
        assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio"));
        // From here the market intent resolves to nothing, so the app is expected to fall back to
        // this exact web URL.
        onlyHandled(activity, web);
        click(activity, R.id.btn_more);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void menuKeyConsumedPauseReleasesCameraDestroyEndsLoops() {
        // MENU is expected to be consumed (true); other keys, such as VOLUME_UP, are passed on
        // (false).
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        CameraView cv = activity.findViewById(R.id.camera);
        Camera opened = ReflectionHelpers.getField(cv, "mCam");
        controller.pause();
        assertTrue(shadowOf(opened).isReleased());
        controller.resume();
        Camera reopened = ReflectionHelpers.getField(cv, "mCam");
        // Resume must open a fresh Camera, since the released one cannot be reused.
        assertNotSame(opened, reopened);
        assertFalse(shadowOf(reopened).isReleased());
        controller.pause().stop().destroy();
        idle(1000);
        // Robolectric reports Duration.ZERO when the main looper has nothing queued, so no timer
        // or animation loop survives destroy.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
    }
}
