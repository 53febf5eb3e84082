/*
 * Puts a campaign image into an ImageView, trying in order a file named storylineId-detailId in
 * the app's external files directory, a TempImageCache file for the image URL, then a download
 * from that URL into that cache file. The download runs on a new thread per call, and the decoded
 * image is posted through handler to the main looper, so the view is only changed on the UI
 * thread.
 */
package com.obnono.cubeacon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Loads the image of a campaign: the one the refresh downloaded, else a copy fetched from its URL
 * into the TempImageCache.
 */
class AssetLoader {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built on the first call that has to fetch, then reused by later calls.
     */
    private TempImageCache cache;

    AssetLoader(Context context) {
        this.context = context;
    }

    /**
     * Shows the story's image in the view: at once when it is on the device, else the placeholder
     * until the image is fetched in the background.
     */
    void loadImage(final CBStoryline story, final ImageView view, Drawable placeholder) {
        // For storyline 12 and detail 3 the name is 12-3.
        File downloaded = new File(context.getExternalFilesDir(null),
                String.format("%s-%s", story.getStorylineId(), story.getDetailId()));
        if (downloaded.exists()) {
            view.setImageDrawable(Drawable.createFromPath(downloaded.getAbsolutePath()));
            return;
        }
        view.setImageDrawable(placeholder);
        if (cache == null) {
            cache = new TempImageCache(context);
        }
        final File cached = cache.fileFor(story.getImageUrl());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An existing cache file is reused as it is; a failed copy is deleted in the
                    // catch, so the next call fetches again.
                    if (!cached.exists()) {
                        InputStream input = new URL(story.getImageUrl()).openStream();
                        OutputStream output = new FileOutputStream(cached);
                        byte[] buffer = new byte[8192];
                        for (int n; (n = input.read(buffer)) != -1; ) {
                            output.write(buffer, 0, n);
                        }
                        output.close();
                        input.close();
                    }
                    // createFromPath gives null for a file it can't decode, and then the
                    // placeholder stays in the view.
                    final Drawable image = Drawable.createFromPath(cached.getAbsolutePath());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (image != null) {
                                view.setImageDrawable(image);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Drops a partial copy so that cached.exists() does not later take it for a
                    // good one.
                    cached.delete();
                    CubeaconLog.error("Cannot load " + story.getImageUrl(), e);
                }
            }
        }).start();
    }
}
