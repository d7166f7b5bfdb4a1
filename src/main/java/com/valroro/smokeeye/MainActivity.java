/*
 * Puts smoke on the eyes of faces found in the live camera image or in a picked gallery picture,
 * then captures the result for saving or sharing. Two loops on the main thread drive it.
 * detectionRun asks cv for a frame every 500 ms while processing is on and the previous frame is
 * done; OnShot passes that frame, from a background thread, to setFace, which runs the face
 * detector, moves the left_eye and right_eye views and sets hasFace. smokeRun emits particles from
 * those two views every 200 ms while hasFace and processing are both true. The detected flag is
 * the handshake between request and result: it is cleared when a frame is requested and set again
 * on each exit from setFace.
 */
package com.valroro.smokeeye;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.animation.Animator;
import com.plattysoft.leonids.ParticleSystem;
import com.plattysoft.leonids.modifiers.AlphaModifier;
import com.plattysoft.leonids.modifiers.ScaleModifier;

import java.util.Random;

public class MainActivity extends ShareActivity implements View.OnClickListener, CameraView.CameraViewCallback {

    private static final int SELECT_PICTURE = 1;
    private final int AD_CNT = 2, SAD_CNT = 3;
    private String TAG = "";
    private Bitmap result = null;
    FaceDetector fd;
    /**
     * True when no frame request is outstanding; it starts true so that the first tick may request
     * one.
     */
    private boolean detected = true;
    /**
     * Detection and smoke run only while this is true, from the start button until the shot or
     * back button.
     */
    private boolean processing = false;
    /**
     * 0 while faces come from camera frames, 1 after a gallery picture is shown.
     */
    private int mode = 0;
    // Requests a camera frame for face detection every 500 ms once the previous one is processed
    private Runnable detectionRun = new Runnable() {
        @Override
        public void run() {
            if (detected && processing) {
                detected = false;
                cv.shot(MainActivity.this);
            }
            // Keeps ticking even when idle, so detection resumes as soon as processing turns on,
            // until onDestroy removes it.
            detectionHdl.postDelayed(detectionRun, 500);
        }
    };
    private Handler detectionHdl = new Handler();
    private AdmobLoader admobLoader;
    private SendStat WAStat;

    private CameraView cv;
    private View red;
    private View resultData;
    private ViewGroup papa;
    private ImageView resultView, iv;
    /**
     * Size of the bitmaps given to the face detector, taken from the first bitmap seen; the
     * gallery path also crops to this size.
     */
    int width, height;
    private final int MAX_FACES = 2;
    /**
     * Midpoint of each face found, in the pixels of the detector bitmap.
     */
    private int[] fpx = new int[MAX_FACES], fpy = new int[MAX_FACES];
    /**
     * Half the eye distance of the last face processed; it sets the horizontal offset of the eye
     * markers and the size of the smoke.
     */
    private float distance = 0;
    private int count = 0;

    /**
     * Set once the detector and the result layout have been sized from the first bitmap.
     */
    private boolean lpSet = false;
    private PointF midpoint = new PointF();

    private boolean hasFace = false;

    FaceDetector.Face[] faces = new FaceDetector.Face[MAX_FACES];

    private Random rnd = new Random();
    private int smokes[] = {R.drawable.smoke_01, R.drawable.smoke_02, R.drawable.smoke_03};
    private Handler smokeHdl = new Handler();
    private Runnable smokeRun = new Runnable() {
        @Override
        public void run() {
            if (hasFace && processing) {
                // Each burst emits 4 particles from the left_eye view that drift upward and live
                // 10 s, fading from 1 s on. Their scale grows from distance/width to ten times
                // that: distance 40 and width 720 give 0.056 to 0.56, so the smoke follows the
                // face size. The same burst is repeated for right_eye below.
                new ParticleSystem(MainActivity.this, 4,
                        smokes[rnd.nextInt(smokes.length)], 10000)
                        .setSpeedByComponentsRange(-0.025f, 0.025f, -0.06f, -0.08f)
                        .setAcceleration(0.00005f, -90)
                        .setInitialRotationRange(0, 360)
                        .addModifier(new AlphaModifier(100, 0, 1000, 10000))
                        .addModifier(new ScaleModifier(1.000f * distance / (1.000f*width), 10.000f * distance / (1.000f*width), 0, 10000))
                        .setParentViewGroup(papa)
                        .oneShot(findViewById(R.id.left_eye), 4);
                new ParticleSystem(MainActivity.this, 4,
                        smokes[rnd.nextInt(smokes.length)], 10000)
                        .setSpeedByComponentsRange(-0.025f, 0.025f, -0.06f, -0.08f)
                        .setAcceleration(0.00005f, -90)
                        .setInitialRotationRange(0, 360)
                        .addModifier(new AlphaModifier(100, 0, 1000, 10000))
                        .addModifier(new ScaleModifier(1.000f * distance / (1.000f*width), 10.000f * distance / (1.000f*width), 0, 10000))
                        .setParentViewGroup(papa)
                        .oneShot(findViewById(R.id.right_eye), 4);
            }
            // Reposts itself whatever the state, so the loop keeps running until onDestroy removes
            // it.
            smokeHdl.postDelayed(this, 200);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initApp();
    }

    private void initApp()
    {
        TAG = getString(R.string.tag);
        setShareData(getString(R.string.vk_id), getString(R.string.folder));
        // false means no interstitial at launch; the start button asks for one after a delay.
        admobLoader = new AdmobLoader(this, R.id.adViewLayout, false);
        WAStat = new SendStat(this);
        WAStat.requestData();

        red = findViewById(R.id.red);

        resultData = findViewById(R.id.resultIn);
        papa = (ViewGroup) findViewById(R.id.resultIn);
        resultView = (ImageView) findViewById(R.id.result);
        iv = (ImageView) findViewById(R.id.iv);
        cv = (CameraView) findViewById(R.id.camera);
        // onResume has not run yet, so cv holds no open camera and this call has no effect.
        cv.open();

        // The threads only post: both handlers were created on the main thread during
        // construction, so detectionRun and smokeRun run there.
        final Thread threadDetection = new Thread() {
            public void run() {
                detectionHdl.post(detectionRun);
            }
        };
        threadDetection.start();

        // Smoke still waits for processing, which only the start button turns on.
        hasFace = true;
        final Thread threadSmoke = new Thread() {
            public void run() {
                smokeHdl.post(smokeRun);
            }
        };
        threadSmoke.start();

        findViewById(R.id.menu_screen).setVisibility(View.VISIBLE);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_gallery:
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent,
                        "Select Picture"), SELECT_PICTURE);
                break;
            case R.id.btn_shot:

                iv.setVisibility(View.VISIBLE);
                // In camera mode, the latest frame from cv is shown in iv for the capture and
                // hidden again afterwards; in gallery mode, iv already holds the picked picture.
                if (mode == 0)
                    iv.setImageBitmap(cv.cam_bmp);

                //начало создания скрина
                resultData.setDrawingCacheEnabled(true);
                // The bitmap is taken while the drawing cache is enabled; the cache is disabled
                // right after.
                result = Bitmap.createBitmap(resultData.getDrawingCache());
                resultData.setDrawingCacheEnabled(false);
                resultView.setImageBitmap(result);
                //конец создания скрина

                resultView.setVisibility(View.VISIBLE);
                iv.setVisibility(View.INVISIBLE);
                // Stops new frame requests and smoke, so the screen stays on the captured image.
                processing = false;
                findViewById(R.id.controls).setVisibility(View.INVISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.VISIBLE);
                break;
            case R.id.btn_toggle:
                cv.toggleCamera();
                break;
            case R.id.btn_save:
                saveToGallery(result);
                break;
            case R.id.btn_vk:
                shareVk(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash),
                        getString(R.string.url), result);
                break;
            case R.id.btn_insta:
                shareInstagram(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash),
                        getString(R.string.url), result);
                break;
            case R.id.btn_share:
                shareImage(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash),
                        getString(R.string.url), result);
                break;
            case R.id.btn_back:
                ShowAnim(findViewById(R.id.menu_screen));

                // Setting detected clears a frame request that was still pending, so the next
                // start can request again; hasFace false stops the smoke until a face is found.
                processing = false;
                detected = true;
                hasFace = false;
                break;
            case R.id.btn_start:
                HideAnim(findViewById(R.id.menu_screen));
                findViewById(R.id.camera_screen).setVisibility(View.VISIBLE);
                resultView.setVisibility(View.INVISIBLE);
                findViewById(R.id.controls).setVisibility(View.VISIBLE);
                findViewById(R.id.saveMenu).setVisibility(View.INVISIBLE);
                resultView.setVisibility(View.INVISIBLE);
                iv.setVisibility(View.INVISIBLE);
                processing = true;
                mode = 0;
                // Shows the interstitial after 500 ms if it has loaded by then.
                admobLoader.showInterstitial(500);
                break;
            case R.id.btn_more:
                try { //пытаемся перейти в PlayMarket
                    // Falls back to a web address when no app handles the market scheme.
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pub:Sample+Studio"))
                    );
                } catch (ActivityNotFoundException anfe) {
                    //если не установлен PlayMarket, то перейдем в GooglePlay
                    startActivity(
                            new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/search?q=pub:Sample+Studio"))
                    );
                }
                break;
        }
    }

    private void HideAnim(final View view) {
        // The view is made visible first so the take-off animation can be seen; the listener hides
        // it when the animation ends.
        view.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.TakingOff)
                .duration(500)
                .withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).playOn(view);
    }

    private void ShowAnim(View view) {
        view.setVisibility(View.VISIBLE);
        YoYo.with(Techniques.Landing)
                .duration(500)
                .playOn(view);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Reads the file path column for the picked content; a null cursor ends the
                // handling with nothing changed.
                Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap b = BitmapFactory.decodeFile(picturePath, options), b1, b2;
                    // Like a null cursor, a pick with no readable file path leaves the screen and
                    // mode unchanged.
                    if (b == null) return;
                    mode = 1;


                    // If no camera frame has come first, the target size is the current size of
                    // the iv view.
                    if (width <= 0 || height <= 0) {
                        width = iv.getWidth();
                        height = iv.getHeight();
                    }

                    // Scale to cover the view, then crop the centre
                    if ((float) b.getWidth() / b.getHeight() > (float) width / height) {
                        // Example: a 1000x500 picture (ratio 2) going into a 720x1280 view (ratio
                        // 0.5625) is the wider of the two, so it is scaled to a height of 1280,
                        // giving 2560x1280, and the crop starts at x = (2560-720)/2 = 920.
                        // Otherwise the width fits and the crop is taken vertically.
                        b2 = Bitmap.createScaledBitmap(b, (int) ((float) b.getWidth() * height / b.getHeight()), height, true);
                        b1 = Bitmap.createBitmap(b2, (b2.getWidth() - width) / 2, 0, width, height);
                    } else {
                        b2 = Bitmap.createScaledBitmap(b, width, (int) ((float) b.getHeight() * width / b.getWidth()), true);
                        b1 = Bitmap.createBitmap(b2, 0, (b2.getHeight() - height) / 2, width, height);
                    }

                    iv.setVisibility(View.VISIBLE);
                    iv.setImageBitmap(b1);
                    // b1 is exactly width x height, the size the face detector was built for,
                    // which findFaces requires; here setFace runs on the UI thread.
                    setFace(b1);

                }
            }
        } else {
            // A cancelled or failed pick returns to faces from the camera.
            mode = 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key is consumed and does nothing.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onPause() {
        // Releases the camera and cancels pending interstitial shows; onResume reopens the same
        // camera id.
        if (cv != null)
            cv.onPause();
        if (admobLoader != null)
            admobLoader.onPause();
        super.onPause();
    }

    public void onDestroy() {
        // Both loops repost themselves and would otherwise outlive the activity.
        detectionHdl.removeCallbacks(detectionRun);
        smokeHdl.removeCallbacks(smokeRun);
        super.onDestroy();
    }

    public void onResume() {

        if (cv != null)
            cv.onResume();
        super.onResume();

    }

    /**
     * Runs on the thread that CameraView starts for each frame.
     */
    @Override
    public void OnShot(Bitmap b) {
        // In gallery mode, camera frames are ignored so the faces from the picked image stay, and
        // detection may request the next one.
        if (mode == 0)
            setFace(b);
        else detected = true;
    }

    public void setFace(Bitmap cam_bmp) {
        Log.d(TAG, "face cnt ");
        count = 0;

        // The first bitmap fixes width, height and the detector, so later bitmaps must have the
        // same size.
        if (!lpSet) {
            width = cam_bmp.getWidth();
            height = cam_bmp.getHeight();
            lpSet = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result views take cv's current size so the capture covers the camera
                    // area.
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cv.getWidth(), cv.getHeight());
                    findViewById(R.id.result).setLayoutParams(lp);
                    findViewById(R.id.resultIn).setLayoutParams(lp);
                }
            });
            fd = new FaceDetector(width, height, MAX_FACES);
        }

        try {
            // findFaces fills faces and returns how many it found, at most MAX_FACES; on an
            // exception, detected is reset so the loop keeps requesting frames.
            count = fd.findFaces(cam_bmp, faces);
        } catch (Exception e) {
            Log.e("face", "setFace(): " + e.toString());
            detected = true;
            return;
        }

        Log.d(TAG, "face cnt " + String.valueOf(count));
        if ((count > 0)) {
            for (int i = 0; i < count; i++) {
                try {
                    // Example: a midpoint of (360, 500) and an eye distance of 80 give distance
                    // 40, placing the left marker at x 320 and the right at x 400, both at y 500.
                    // With two faces, each posted update moves the same two views, so the last one
                    // to run decides where they sit.
                    faces[i].getMidPoint(midpoint);

                    distance = (faces[i].eyesDistance() / 2);

                    fpx[i] = (int) midpoint.x;
                    fpy[i] = (int) midpoint.y;
                    final int ii = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.left_eye).setX(fpx[ii] - distance);
                            findViewById(R.id.left_eye).setY(fpy[ii]);

                            findViewById(R.id.right_eye).setX(fpx[ii] + distance);
                            findViewById(R.id.right_eye).setY(fpy[ii]);
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "setFace(): face " + i + ": " + e.toString());
                }
            }
            hasFace = true;
        } else hasFace = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // red shows whether a face was found in the latest bitmap.
                if (hasFace) red.setVisibility(View.VISIBLE);
                else red.setVisibility(View.INVISIBLE);
            }
        });

        // Set last, after the UI updates have been posted, to allow the next frame request.
        detected = true;
    }

}
