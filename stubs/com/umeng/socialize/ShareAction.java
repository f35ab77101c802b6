// Stand-in for Umeng's share SDK (not the real SDK): share() hands the content to the platform's
// app as an ACTION_SEND intent, or reports onError when that app is not installed. A bitmap image
// goes through the platform's FileProvider, when PlatformConfig has one, with a read grant.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;

import androidx.core.content.FileProvider;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;

public class ShareAction {
    private final Activity activity;
    private final Intent intent = new Intent(Intent.ACTION_SEND);
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private File bitmapFile;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withText(String text) {
        intent.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, image.toUri());
        bitmapFile = image.getFile();
        if (image.getThumb() != null) {
            intent.putExtra("thumb", image.getThumb().toUri());
        }
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        intent.setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, web.getUrl())
                .putExtra(Intent.EXTRA_TITLE, web.getTitle())
                .putExtra(Intent.EXTRA_SUBJECT, web.getDescription());
        if (web.getThumb() != null) {
            intent.putExtra("thumb", web.getThumb().toUri());
        }
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        callback.onStart(platform);
        intent.setPackage(platform.getAppPackage());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            callback.onError(platform, new IllegalStateException(platform.getAppPackage() + " is not installed"));
            return;
        }
        String authority = PlatformConfig.getFileProvider(platform);
        if (bitmapFile != null && authority != null) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, bitmapFile))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivity(intent);
        // Success is reported as soon as the app opens, unlike the real SDK, which waits for the
        // platform's answer and may report onCancel or onError instead.
        callback.onResult(platform);
    }
}
