/*
 * Robolectric tests for the result screen's save and share buttons. Before each test, start and
 * shot produce a result bitmap, and that bitmap is kept for size checks. Save is expected to write
 * one .jpg into the Pictures subfolder named by the folder string, scan it and toast. Share sends
 * ACTION_SEND with the saved JPEG, subject and text through a chooser. VK and Instagram name their
 * own packages, and fall back to the chooser when that package resolves to nothing.
 */
package com.valroro.smokeeye;

import static com.valroro.smokeeye.MainActivityTest.click;
import static com.valroro.smokeeye.MainActivityTest.onlyHandled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private MainActivity activity;
    private Bitmap shot;

    @Before
    public void shoot() {
        // With the Choreographer paused, animations advance only as click() idles the looper.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btn_start);
        click(activity, R.id.btn_shot);
        shot = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.result)).getDrawable()).getBitmap();
    }

    private File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.folder));
    }

    @Test
    public void saveWritesJpegIntoGalleryFolder() {
        click(activity, R.id.btn_save);
        File[] saved = folder().listFiles();
        // Exactly one file is expected, so one save writes a single picture.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        Bitmap read = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(shot.getWidth(), read.getWidth());
        assertEquals(shot.getHeight(), read.getHeight());
        // The saved path is expected to reach MediaScannerConnection.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareStartsChooserWithPictureAndText() {
        click(activity, R.id.btn_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing saves too: the stream is expected to be the only file in the folder.
        assertEquals(folder().listFiles()[0].getPath(), stream.getPath());
        assertEquals(activity.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The text is expected to hold share_text, hash and url.
        assertTrue(text, text.contains(activity.getString(R.string.share_text)) && text.contains(activity.getString(R.string.hash))
                && text.contains(activity.getString(R.string.url)));
    }

    @Test
    public void vkAndInstagramSendsNameTheirApps() {
        click(activity, R.id.btn_vk);
        // Robolectric records intents here without checking for a handler, so the package set on
        // the intent can be read back.
        assertEquals("com.vkontakte.android", shadowOf(activity).getNextStartedActivity().getPackage());
        click(activity, R.id.btn_insta);
        assertEquals("com.instagram.android", shadowOf(activity).getNextStartedActivity().getPackage());
    }

    @Test
    public void missingAppFallsBackToChooser() {
        // Only a chooser resolves now, so starting the package-targeted send throws
        // ActivityNotFoundException and the chooser is expected instead.
        onlyHandled(activity, new Intent(Intent.ACTION_CHOOSER));
        click(activity, R.id.btn_vk);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }
}
