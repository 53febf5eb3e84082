package com.obnono.cubeacon;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ImageView;

import java.util.Date;

/**
 * Starts the scanner when ranging or monitoring is asked for, shows the campaigns of storylines,
 * and counts the API usage.
 */
class CampaignHelper {

    static RangingManager.Callback createLifecycleListener(Context context) {
        return new RangingManager.Callback() {
            // Both callbacks read the scanner and regions from CBApp when they run, so later
            // changes are picked up.
            @Override
            public void startRanging() {
                CBApp app = CBApp.getInstance();
                app.beaconScanner.startRanging(app.allRegion);
            }

            @Override
            public void startMonitoring() {
                CBApp app = CBApp.getInstance();
                app.beaconScanner.startMonitoring(app.regions);
            }
        };
    }

    /**
     * Shows the story's campaign on the current activity, unless the story is not shown today:
     * its title, and its image for an image campaign.
     */
    static void showCampaign(CBStoryline story) {
        // A dialog needs a live activity window, so nothing is shown without one; the date check
        // uses the device's local day.
        if (CBApp.activity == null || CBApp.activity.isFinishing() || !story.isShownOn(new Date())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(CBApp.activity)
                .setTitle(story.getStorylineTitle())
                .setPositiveButton(android.R.string.ok, null);
        // Only an IMAGE campaign gets a view; TEXT and any other value show just the title and the
        // button.
        if (CBConstant.CBCampaignType.IMAGE.toString().equals(story.getCampaign())) {
            ImageView image = new ImageView(CBApp.activity);
            CBApp app = CBApp.getInstance();
            app.assetLoader.loadImage(story, image, app.placeholderDrawable);
            builder.setView(image);
        }
        builder.show();
    }

    /**
     * Counts one more use of the SDK's services.
     */
    static void updateApiUsage() {
        // The count lives in SharedPreferences, so it survives restarts of the app.
        UserPreferences.setApiUsage(UserPreferences.getApiUsage() + 1);
    }
}
