/*
 * Makes scaled copies of images and saves them as JPEG files in the thumbnail directory from
 * Constants, falling back to the source path when loading or writing fails. thumbnailImage loads a
 * bitmap through BitMapUtil with STANDARD_PIXEL. writeBitMap rejects a null bitmap with an
 * IOException, and the save methods catch that and use the original URL instead. readPictureDegree
 * turns an image's EXIF orientation into a rotation angle.
 */
package com.velvivo.util;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.velvivo.Constants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThumbnailImageUtil {

  public final static int STANDARD_PIXEL = 720;

  public static Bitmap thumbnailImage(String path) {
    Bitmap thumbnailBitMap = null;
    try {
      // A missing file is caught here and gives a null result, which writeBitMap then reports as
      // an IOException.
      thumbnailBitMap = BitMapUtil.getBitmap(path, STANDARD_PIXEL);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    return thumbnailBitMap;

  }

  /**
   * @param image
   *          需要写入的Bitmap,保存格式为jpeg
   * @param filename
   *          文件绝对路径
   */
  public static String writeBitMap(Bitmap image, String filename, int quality) throws IOException {
    // BitMapUtil builds the JPEG in memory, writes it in one go and recycles the bitmap, so
    // callers must not draw it again.
    if (image == null) {
      throw new IOException("No bitmap to write to " + filename);
    }
    return BitMapUtil.writeBitMap(image, filename, quality);
  }

  /**
   * 缩略图保存,下标对应的是原图片的URL
   */
  public static List<String> thumbnailImagesAndSave(List<String> urls) {
    List<String> thumbnails = new ArrayList<String>();
    // The result has one entry per input, in the same order: the written thumbnail path, or the
    // source url when that image failed.
    for (String url : urls) {
      String thumbnailImage = "";
      try {
        thumbnailImage = Constants.getThumbnailImageDir() + "/"
            + System.currentTimeMillis() + ".jpg";
        thumbnails.add(writeBitMap(thumbnailImage(url),
            thumbnailImage, 50));
      } catch (IOException e) {
        thumbnails.add(url);
      }
    }
    return thumbnails;
  }

  public static String thumbnailImageAndSave(String url) {
    String thumbnailImage = Constants.getThumbnailImageDir() + "/"
        + System.currentTimeMillis() + ".jpg";
    try {
      // The value writeBitMap returns is dropped; on success the caller gets the path built above.
      writeBitMap(thumbnailImage(url), thumbnailImage, 50);
    } catch (IOException e) {
      thumbnailImage = url;
    }
    return thumbnailImage;
  }

  public static int readPictureDegree(String path) {
    int degree = 0;
    try {
      ExifInterface exifInterface = new ExifInterface(path);
      int orientation = exifInterface.getAttributeInt("Orientation", ExifInterface.ORIENTATION_NORMAL);
      // Only the three rotation values map to angles; normal, flipped or transposed orientations,
      // and a file that cannot be read, all give 0.
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return degree;
  }

}
