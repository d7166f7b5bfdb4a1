package com.valroro.smokeeye;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a picture as a JPEG into a folder of the public Pictures directory and shares it, through
 * a chooser or straight to the VK or Instagram app.
 */
public class ShareActivity extends Activity {

    private String folder;

    /**
     * The VK app's share intent needs no app id, so only the folder is kept.
     */
    public void setShareData(String vkId, String folder) {
        this.folder = folder;
    }

    public void saveToGallery(Bitmap bitmap) {
        if (save(bitmap) != null)
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
    }

    public void shareImage(String title, String text, String hash, String url, Bitmap bitmap) {
        startActivity(Intent.createChooser(sendIntent(title, text, hash, url, bitmap), title));
    }

    public void shareVk(String title, String text, String hash, String url, Bitmap bitmap) {
        shareWith("com.vkontakte.android", title, text, hash, url, bitmap);
    }

    public void shareInstagram(String title, String text, String hash, String url, Bitmap bitmap) {
        shareWith("com.instagram.android", title, text, hash, url, bitmap);
    }

    /**
     * Sends to the given app, or through the chooser where that app is not installed.
     */
    private void shareWith(String app, String title, String text, String hash, String url, Bitmap bitmap) {
        Intent intent = sendIntent(title, text, hash, url, bitmap);
        try {
            startActivity(new Intent(intent).setPackage(app));
        } catch (ActivityNotFoundException e) {
            startActivity(Intent.createChooser(intent, title));
        }
    }

    private Intent sendIntent(String title, String text, String hash, String url, Bitmap bitmap) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, save(bitmap));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + hash + " " + url);
        return intent;
    }

    /**
     * Writes the bitmap to a new file and hands it to the media scanner; null where the write fails.
     */
    private Uri save(Bitmap bitmap) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folder);
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e(getString(R.string.tag), "save(): " + e.toString());
            return null;
        }
        MediaScannerConnection.scanFile(this, new String[]{file.getPath()}, null, null);
        return Uri.fromFile(file);
    }
}
