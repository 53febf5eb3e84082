/*
 * Keeps image files in a directory chosen once at construction: "TempImages" on mounted external
 * storage, or else the app's cache directory. fileFor names each file by its key's hash code, and
 * clear deletes what the directory lists.
 */
package com.obnono.cubeacon;

import android.content.Context;
import android.os.Environment;

import java.io.File;

class TempImageCache {
  private File directory;

  TempImageCache(Context context) {
    if (Environment.getExternalStorageState().equals(
        Environment.MEDIA_MOUNTED)) {
      directory = new File(Environment.getExternalStorageDirectory(),
          "TempImages");
    } else {
      directory = context.getCacheDir();
    }

    if (!directory.exists()) {
      directory.mkdirs();
    }
  }

  File fileFor(String uuid) {
    // Keys with equal hash codes map to the same file.
    String filename = String.valueOf(uuid.hashCode());
    return new File(directory, filename);
  }

  void clear() {
    File[] files = directory.listFiles();
    if (files == null) {
      return;
    }
    for (File file : files) {
      file.delete();
    }
  }
}
