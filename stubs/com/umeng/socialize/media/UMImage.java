// Stand-in for Umeng's share SDK (not the real SDK): an image to share, as a Uri: a link or file
// path as given, a resource, or a bitmap written to the app's cache (kept as its file).
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UMImage {
    private final Uri uri;
    private File file;
    private UMImage thumb;

    public UMImage(Context context, String image) {
        uri = Uri.parse(image);
    }

    public UMImage(Context context, int resId) {
        uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
    }

    public UMImage(Context context, Bitmap bitmap) {
        file = new File(context.getCacheDir(), "umeng_share_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        uri = Uri.fromFile(file);
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    public UMImage getThumb() {
        return thumb;
    }

    public File getFile() {
        return file;
    }

    public Uri toUri() {
        return uri;
    }
}
