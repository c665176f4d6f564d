package com.example.chellyffmpeg;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.file.Paths;

public class FileUtils {
    /**
     * Maps a video path to CachedAudio/<name>.mp3. For example, "/x/clip.mp4" gives
     * "CachedAudio/clip.mp3" and "a.mov" gives "a.mov.mp3".
     */
    public static File getOutputMediaFile(Context context, String videoPath) {
      // Extract the file name from the path
      String fileName = Paths.get(videoPath).getFileName().toString();
      Log.d("Cached Audio", fileName);

      File mediaStorageDir;

      // Determine the directory to store the file based on storage availability
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
          // App-specific external storage, which needs no storage permission.
          mediaStorageDir = new File(context.getExternalFilesDir(null), "CachedAudio");
      } else {
          mediaStorageDir = new File(context.getFilesDir(), "CachedAudio");
      }

      // Remove '.mp4' extension if present
      if (fileName.contains(".mp4")) {
          // replace drops every ".mp4" anywhere in the name, so "a.mp4.mp4" becomes "a".
          fileName = fileName.replace(".mp4", "");
      }

      // Create the directory if it doesn't exist
      if (!mediaStorageDir.exists()) {
          if (!mediaStorageDir.mkdirs()) {
              Log.e("YourAppTag", "Failed to create directory");
              // Callers must handle null when the directory cannot be created.
              return null;
          }
      }

      // Add '.mp3' extension to the file name
      String mediaFileName = fileName + ".mp3";

      // Return the File object for the output file
      return new File(mediaStorageDir.getPath() + File.separator + mediaFileName);
  }
}
