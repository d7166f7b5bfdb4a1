/*
 * Shows a live camera preview on a SurfaceView and, on request, turns one preview frame into a
 * Bitmap. onResume or toggleCamera opens the camera, and onPause or toggleCamera releases it.
 * surfaceCreated is reached from the holder callback, open and toggleCamera. It attaches the open
 * camera to the surface, sizes the view to the preview's aspect ratio and starts the preview, and
 * it does nothing while no camera is open. shot arms a flag; the next onPreviewFrame clears it,
 * converts the NV21 frame through JPEG into an upright RGB_565 bitmap scaled to the view, stores
 * it in cam_bmp and hands it to the callback on a new thread.
 */
package com.valroro.smokeeye;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CameraView extends SurfaceView  implements Camera.PreviewCallback, SurfaceHolder.Callback{

        private Camera mCam;
        private SurfaceHolder mCamSH;
        /**
         * Index passed to Camera.open; toggleCamera flips it between 0 and 1, and the frame
         * conversion mirrors frames for any id other than 0.
         */
        private int currentCameraId = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        /**
         * Set by shot and cleared by the first frame that sees it, so each shot call yields at
         * most one bitmap.
         */
        private boolean screenshot = false;
        /**
         * Last converted frame, already rotated and scaled; MainActivity reads this field
         * directly.
         */
        public Bitmap cam_bmp = null;
        private int w, h;
        private CameraViewCallback callback = null;


        public interface CameraViewCallback
        {
            public void OnShot(Bitmap bmp);
        }

        public CameraView(Context context) {
            super(context);
            init(null, 0);
        }

        public CameraView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init(attrs, 0);
        }

        public CameraView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init(attrs, defStyle);
        }

        private void init(AttributeSet attrs, int defStyle) {
            // With more than one camera, the view starts on id 1 instead of 0.
            if (Camera.getNumberOfCameras() > 1)
                currentCameraId = 1;

            mCamSH = getHolder();
            mCamSH.addCallback(this);
            mCamSH.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            setKeepScreenOn(true);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }

        public void surfaceCreated(SurfaceHolder holder) {
            try {
                if (mCam != null) {
                    mCam.setPreviewDisplay(mCamSH);
                    mCam.setPreviewCallback(this);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (mCam != null) {
                Camera.Size previewSize = mCam.getParameters().getPreviewSize();
                // For example, a 640x480 preview gives an aspect of 1.333.
                float aspect = (float) previewSize.width / previewSize.height;

                int previewSurfaceWidth = getWidth();
                int previewSurfaceHeight = getHeight();
                RelativeLayout.LayoutParams lp;
                // In portrait the preview is turned 90 degrees, so its long side runs vertically:
                // a 1080 px wide surface with aspect 1.333 becomes 1080x1440. In landscape the
                // same surface becomes 1080x810.
                if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    mCam.setDisplayOrientation(90);
                    w = previewSurfaceWidth;
                    h = (int) (previewSurfaceWidth * aspect);
                } else {
                    mCam.setDisplayOrientation(0);
                    w = previewSurfaceWidth;
                    h = (int) (previewSurfaceWidth / aspect);
                }

                lp = new RelativeLayout.LayoutParams(w, h);
                getHolder().setFixedSize(w, h);
                setLayoutParams(lp);

                mCam.startPreview();
            }
        }
        private void surfaceCreated() {
            surfaceCreated(mCamSH);
        }

        public void shot(CameraViewCallback callback) {
            this.callback = callback;
            screenshot = true;
        }

        public void toggleCamera() {
            if (mCam != null) {
                // Stops callbacks and the preview before releasing the camera, the same sequence
                // as onPause.
                mCam.setPreviewCallback(null);
                mCam.stopPreview();
                mCam.release();
                mCam = null;
            }

            if (currentCameraId == 0)
                currentCameraId = 1;
            else currentCameraId = 0;

            try {
                // If opening fails, mCam stays null and the surface setup that follows does
                // nothing.
                mCam = Camera.open(currentCameraId);
            } catch (Exception e) {
            }
            surfaceCreated();
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Every preview frame arrives here; all are skipped except the one right after a shot
            // request.
            if (!screenshot) return;
            screenshot = false;
            Camera.Parameters parameters = camera.getParameters();
            int width = parameters.getPreviewSize().width;
            int height = parameters.getPreviewSize().height;

            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            Rect rect = new Rect(0, 0, width, height);
            //YuvImage can compress manually between NV21 and JPEG
            YuvImage yuvimage = new YuvImage(data,
                    ImageFormat.NV21, width, height, null);

            // Quality 100 keeps the JPEG round trip close to the raw frame.
            yuvimage.compressToJpeg(rect, 100, outstr);

            // RGB_565 is the pixel format that android.media.FaceDetector accepts.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            if (this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // In portrait, frames from id 0 are rotated 90 degrees, and frames from any other
                // id are also mirrored horizontally.
                if (this.currentCameraId == 0)
                    cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90.0f, false);
                else cam_bmp = RotateBitmap(BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options), 90.0f, true);
            } else {
                cam_bmp = BitmapFactory.decodeByteArray(outstr.toByteArray(), 0, outstr.size(), options);
            }

            // Scaling to the view's size lets positions found in the bitmap be used directly as
            // view coordinates. The step is skipped before layout, while the size is still 0.
            if (getWidth() > 0 && getHeight() > 0)
                cam_bmp = Bitmap.createScaledBitmap(cam_bmp, getWidth(), getHeight(), false);


            if (callback != null && cam_bmp != null) {
                // The thread gets this frame and receiver, even if fields change before it runs.
                final Bitmap bmp = cam_bmp;
                final CameraViewCallback receiver = callback;
                // The callback runs off the preview thread, so it must post any view changes to
                // the UI thread itself.
                final Thread threadDetection = new Thread() {
                    public void run() {
                        receiver.OnShot(bmp);
                    }
                };
                threadDetection.start();
            }
        }

        public static Bitmap RotateBitmap(Bitmap source, float angle, boolean flip)
        {
            Matrix matrix = new Matrix();
            // preScale applies the mirror before the rotation; a 640x480 source rotated 90 degrees
            // comes back as 480x640.
            if(flip) matrix.preScale(-1.0f, 1.0f);
            matrix.postRotate(angle);
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        public void onPause() {
            if (mCam != null) {
                mCam.setPreviewCallback(null);
                mCam.stopPreview();
                mCam.release();
                mCam = null;
            }
        }

        public void onResume() {
            try {
                // A failed open leaves mCam null, which the surface and toggle code treat as
                // having no camera.
                mCam = Camera.open(currentCameraId);
            } catch (Exception e) {
            }

        }

        public void open()
        {
            surfaceCreated();
        }

}
