/*
 * Fetches enabled storylines from the cloud "storylines" bucket and saves them to user preferences
 * as one JSON key/value string per story and beacon. The stored list is replaced only at the end,
 * so any exception leaves the earlier list in place. fetchStorylines can be called directly, or
 * the task runs it on a background thread through doInBackground. There, any exception is kept in
 * the static lastError, which onPostExecute hands to the optional callback, or null after a
 * successful run. Image campaigns with an http or https Android image URL also have their image
 * saved when downloading is enabled.
 */
package com.obnono.cubeacon;

import android.net.Uri;
import android.os.AsyncTask;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiBucket;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.exception.app.BadRequestException;
import com.brivelor.cloud.storage.exception.app.ConflictException;
import com.brivelor.cloud.storage.exception.app.ForbiddenException;
import com.brivelor.cloud.storage.exception.app.NotFoundException;
import com.brivelor.cloud.storage.exception.app.UnauthorizedException;
import com.brivelor.cloud.storage.exception.app.UndefinedException;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Async task that fetches campaign data from storylines bucket and stores it.
 */
class StorylineRefreshTask extends AsyncTask<Void, Void, Void> {
  CBConstant.RefreshCallback callback;
  /**
   * Static, so every instance shares it and it holds the outcome of the latest run.
   */
  static Exception lastError = null;

  StorylineRefreshTask(CBConstant.RefreshCallback callback) {
    this.callback = callback;
  }

  StorylineRefreshTask() {
    this.callback = null;
  }

  static void fetchStorylines() throws JSONException, BadRequestException, UnauthorizedException,
      ForbiddenException, ConflictException, NotFoundException, UndefinedException, IOException {
    KiiQuery query = new KiiQuery(KiiClause.equals("enabled", true));
    KiiBucket bucket = Kii.bucket("storylines");
    KiiQueryResult<KiiObject> kiiQueryResult = bucket.query(query);
    List<KiiObject> results = kiiQueryResult.getResult();
    List<String> fetchedStorylines = new ArrayList<String>();
    for (KiiObject kiiObject : results) {
      // The storyline ID is the last path segment of the object's URI.
      String storylineId = kiiObject.toUri().getLastPathSegment();
      String storylineTitle = kiiObject.getString("title");

      // A storyline without a "stories" array adds no entries.
      JSONArray stories = kiiObject.getJSONArray("stories", null);
      if (stories != null) {
        for (int i = 0; i < stories.length(); i++) {
          JSONObject story = stories.getJSONObject(i);
          story.remove("createdAt");
          story.remove("updatedAt");
          story.remove("urlImageIOS");
          story.put("storylineId", storylineId);
          story.put("storylineTitle", storylineTitle);
          // download image for image campaigns
          final String urlImage = story.optString("urlImageAndroid");
          String uriScheme = Uri.parse(urlImage).getScheme();
          String campaignType = story.optString("campaign");
          String detailId = story.optString("detailId");
          if (("http".equals(uriScheme) || "https".equals(uriScheme))
              && campaignType.equals(CBConstant.CBCampaignType.IMAGE.toString())) {
            if (CBApp.downloadImageEnabled) {
              // For storyline "s1" and detailId "d2" the file is named "s1-d2". A failed download
              // throws and aborts the whole refresh.
              downloadImage(String.format("%s-%s", storylineId, detailId), urlImage);
            }
          }
          JSONObject showOn = new JSONObject();
          JSONArray showOnArray = story.optJSONArray("showOn");
          // A story without "showOn" gets an empty map, which shows it on every day.
          for (int j = 0; showOnArray != null && j < showOnArray.length(); j++) {
            JSONObject showOnObject = showOnArray.getJSONObject(j);
            // For example, [{"dayName":"Monday","checked":true}] becomes {"Monday":true}.
            showOn.put(showOnObject.getString("dayName"), showOnObject.getBoolean("checked"));
          }
          story.put("showOn", showOn);
          // make it iterable for each beacons
          JSONArray beacons = story.getJSONArray("beacons");
          story.remove("beacons");
          for (int j = 0; j < beacons.length(); j++) {
            String beaconId = beacons.getString(j);
            // For beacon "b1" and event "in" the key is "b1^in".
            String key = String.format("%s^%s", beaconId, story.getString("event"));
            JSONObject pair = new JSONObject();
            pair.put("key", key);
            pair.put("value", story);
            // The pair is serialized at once, so the same story object can be reused for the next
            // beacon; a story with three beacons adds three entries.
            fetchedStorylines.add(pair.toString());
            CubeaconLog.verbose("Refresh storyline: " + pair.toString());
          }
        }
      }
    }
    // Reached only if nothing above threw; no enabled storylines stores an empty list.
    UserPreferences.setStorylines(fetchedStorylines);
  }

  @Override
  protected Void doInBackground(Void... params) {
    // Each run reports only its own failure.
    lastError = null;
    // Catching every exception means the task itself never fails, and the callback decides what to
    // do with the error.
    try {
      fetchStorylines();
    } catch (Exception e) {
      lastError = e;
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void aVoid) {
    // AsyncTask runs this on the main thread after doInBackground, so the callback can touch the
    // UI.
    if (callback != null) {
      callback.onRefreshCompleted(lastError);
    }
  }

  /**
   * Writes into the app's external files directory and overwrites any existing file with the same
   * name, so a later refresh replaces older images.
   */
  private static void downloadImage(String name, String address) throws IOException {

    URL url = new URL(address);
    URLConnection connection = url.openConnection();
    connection.connect();

    File file = new File(CBApp.getAppContext().getExternalFilesDir(null).getAbsolutePath(), name);
    if (!file.exists()) {
      file.createNewFile();
    }
    // download the file
    InputStream input = new BufferedInputStream(url.openStream(), 8192);
    OutputStream output = null;
    try {
      output = new FileOutputStream(file);

      byte data[] = new byte[1024];
      int count;
      // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
      while ((count = input.read(data)) != -1) {
        output.write(data, 0, count);
      }
      // flushing output
      output.flush();
    } finally {
      // closing streams, also when the copy fails
      if (output != null) {
        output.close();
      }
      input.close();
    }
    if (file != null) {
      CubeaconLog.debug("File saved on: " + file.getAbsolutePath());
    }
  }
}
