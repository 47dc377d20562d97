/*
 * Decodes image files into bitmaps, scales and rotates them, and writes them back as JPEG files.
 * writeCompressBitmap, writePreviewBitmap and resizeBitmap all follow the same steps: getBitmap
 * reduces the source so its shorter side is a target length, resizeImage fits it into a box, and
 * writeBitMap compresses it to a file. writeBitMap recycles the bitmap it writes. recycle skips
 * bitmaps that are already recycled, so the later cleanup is harmless, even when resizeImage
 * returned its input unchanged.
 */
package com.velvivo.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.velvivo.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitMapUtil {
    static final int largestLength = 4096;

    /**
     * Target box used by writePreviewBitmap.
     */
    private static int previewX = 198;
    private static int previewY = 112;

    //按路径读取图片
    public static Bitmap getBitMap(Context c, String path) throws FileNotFoundException, Exception {
        // Reads the whole file into memory through the content resolver and decodes it at full
        // size as RGB_565, with no scaling or rotation.
        BitmapFactory.Options op = new BitmapFactory.Options();
        op.inPreferredConfig = Bitmap.Config.RGB_565;
        op.inPurgeable = true;
        op.inInputShareable = true;
        InputStream input = c.getContentResolver().openInputStream(Uri.fromFile(new File(path)));
        byte[] content = readStream(input);
        Bitmap bitmap = getPicFromBytes(content, op);
        return bitmap;
    }

    public static Bitmap getRoundBitmap(Context c, String path, float roundPx) throws FileNotFoundException, Exception {
        // A minSide of 0 makes getBitmap skip subsampling and scaling, so the source keeps full
        // resolution and only its rotation is corrected.
        Bitmap bitmap = getBitmap(path);

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, so the corners
        // become transparent, with roundPx as the corner radius.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        recycle(bitmap);
        return output;
    }

    public static Bitmap getPicFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        // Null bytes give null; null options fall back to the default decode.
        if (bytes != null)
            if (opts != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
            } else {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        return null;
    }

    //获取图片byte流
    public static byte[] readStream(InputStream inStream) throws Exception {
        byte[] buffer = new byte[1024];
        int len = -1;
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        outStream.close();
        // The input stream passed in is closed here, so callers must not reuse it.
        inStream.close();
        return data;
    }

    /**
     * 对图片进行压缩
     *
     * @param c    上下文
     * @param path 源文件路径
     * @param dest 目的文件路径
     * @return 目标文件路径
     * @throws FileNotFoundException
     * @throws IOException
     * @throws Exception
     */
    public static String writeCompressBitmap(Context c, String path, String dest) throws FileNotFoundException, IOException, Exception {
        // The shorter side is first scaled to 540, and the result is then fitted into a 960 by 540
        // box and written at quality 40.
        int x = 960;
        int y = 540;
        Bitmap b = getBitmap(path, y);
        Bitmap resizeB = resizeImage(b, x, y, false);
        String destPath = writeBitMap(resizeB, dest, 40);
        recycle(b);
        recycle(resizeB);
        return destPath;
    }

    public static String writePreviewBitmap(Context c, String path) throws FileNotFoundException, IOException, Exception {
        // The preview is written to the thumbnail directory under "p_" plus 16 random characters,
        // with no extension, cropped to 198 by 112 at quality 30.
        String fileName = StringUtil.createRandomString(16);
        String previewFilename = "p_" + fileName;
        String previewPath = new StringBuffer().append(Constants.getThumbnailImageDir()).append(previewFilename).toString();
        Bitmap b = getBitmap(path, 540);
        Bitmap resizeB = resizeImage(b, previewX, previewY, true);
        String destPath = writeBitMap(resizeB, previewPath, 30);
        recycle(b);
        recycle(resizeB);
        return destPath;
    }

    /**
     * These parameters hide the static preview fields, so this method uses only the box it is
     * given.
     */
    public static String resizeBitmap(String src, String dest, int previewX, int previewY, boolean crop) throws IOException {
        Bitmap b = getBitmap(src, 540);
        Bitmap resizeB = resizeImage(b, previewX, previewY, crop);
        String path = writeBitMap(resizeB, dest, 50);
        recycle(b);
        recycle(resizeB);
        return path;
    }

    private static void recycle(Bitmap b) {
        if (b != null && !b.isRecycled())
            b.recycle();
    }

    /**
     * The whole JPEG is compressed into memory first and then written out in one piece.
     */
    public static String writeBitMap(Bitmap image, String path, int quality) throws IOException {
        FileOutputStream fos = new FileOutputStream(new File(path));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        try {
            image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] b = baos.toByteArray();
            bos.write(b);
            bos.flush();
        } finally {
            fos.close();
        }
        bos.close();
        // The written bitmap is recycled here, so callers cannot draw it afterwards.
        recycle(image);
        return path;
    }

    private static Bitmap resizeImage(Bitmap src, final int minWidth, final int minHeight, boolean frame) {
        int _W = 198;
        int _H = 112;
        Matrix matrix = new Matrix();
        Bitmap dest = null;
        int srcWidth, srcHeight;
        // The 198 by 112 default box applies only when a negative dimension is passed.
        if (minWidth >= 0 && minHeight >= 0) {
            _W = minWidth;
            _H = minHeight;
        }
        srcWidth = src.getWidth();
        srcHeight = src.getHeight();
        // An image that already fits the box in either orientation is returned as the same object,
        // not a copy.
        if ((srcWidth <= _W && srcHeight <= _H) || (srcWidth <= _H && srcHeight <= _W)) {
            return src;
        }
        int scaleWidth, scaleHeight;
        // Integer division means only images at least twice as tall as wide take this branch; for
        // example, 300 by 700 gives 700 / 300 = 2.
        if (srcHeight / srcWidth >= 2) {
            if (srcWidth >= _H) scaleWidth = _H;
            else scaleWidth = srcWidth;
            if (srcHeight >= _W) scaleHeight = _W;
            else scaleHeight = srcHeight;
            // The scale is kept to four decimals through integer math. For 300 by 700 in a 198 by
            // 112 box, scaleWidth is 112 and the ratio is 3733 / 10000 = 0.3733, giving about 112
            // by 261, which the frame crop cuts to 112 by 198.
            float ratio = (float) Math.round(scaleWidth * 10000 / srcWidth) / 10000;
            matrix.setScale(ratio, ratio);
            dest = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
            if (frame)
                dest = Bitmap.createBitmap(dest, 0, 0, dest.getWidth(), scaleHeight);
            return dest;
        } else if (srcWidth / srcHeight >= 2) {
            if (srcWidth >= _W) scaleWidth = _W;
            else scaleWidth = srcWidth;
            if (srcHeight >= _H) scaleHeight = _H;
            else scaleHeight = srcHeight;
            // For 1000 by 300, scaleHeight is 112 and the ratio is 0.3733, giving about 373 by
            // 112, which the frame crop cuts to 198 by 112. The frame flag has effect only in
            // these two elongated branches.
            float ratio = (float) Math.round(scaleHeight * 10000 / srcHeight) / 10000;
            matrix.setScale(ratio, ratio);
            dest = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
            if (frame)
                dest = Bitmap.createBitmap(dest, 0, 0, scaleWidth, dest.getHeight());
            return dest;
        } else if (srcWidth > srcHeight) {
            float ratio;
            if (srcWidth > _W) {
                ratio = (float) srcWidth / _W;
                scaleWidth = _W;
            } else {
                // A ratio of 0 marks that no reduction is needed, so the size stays unchanged.
                ratio = 0;
                scaleWidth = srcWidth;
            }
            if (ratio != 0)
                scaleHeight = (int) (srcHeight / ratio);
            else
                scaleHeight = srcHeight;
        } else {
            float ratio;
            if (srcHeight > _W) {
                ratio = (float) srcHeight / _W;
                scaleHeight = _W;
            } else {
                ratio = 0;
                scaleHeight = srcHeight;
            }
            if (ratio != 0)
                scaleWidth = (int) (srcWidth / ratio);
            else
                scaleWidth = srcWidth;
        }

        float sx = (float) Math.round(scaleWidth * 10000 / srcWidth) / 10000;
        float sy = (float) Math.round(scaleHeight * 10000 / srcHeight) / 10000;
        matrix.postScale(sx, sy);
        dest = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
        return dest;
    }

    /**
     * The copy is named by the current time in milliseconds, and the broadcast asks the media
     * scanner to index it so gallery apps can find it.
     */
    public static String saveBitmap(Context c, String path) {
        String fileName = System.currentTimeMillis() + ".jpg";
        String photo = Constants.getUserImageDir() + fileName;
        FileUtil.copyFile(path, photo);
        c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + photo)));
        return photo;
    }

    /**
     * Failures are only printed, and the bitmap is neither recycled nor returned.
     */
    public static void saveBitmapWithQuality(Bitmap b, int quality, String savePath) {
        try {
            FileOutputStream fos = new FileOutputStream(savePath);
            b.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap getBitmap(String path) throws FileNotFoundException {
        return getBitmap(path, 0);
    }

    /**
     * Uses two passes. A bounds-only decode gives the size, a subsampled decode follows, and a
     * final matrix applies rotation and exact scaling.
     */
    public static Bitmap getBitmap(String path, int minSide) throws FileNotFoundException {
        BitmapFactory.Options opt = new BitmapFactory.Options(); //解析位图的附加条件的类
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        opt.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, opt);
        int w = opt.outWidth;
        int h = opt.outHeight;
        Matrix matrix = new Matrix();
        int t;
        if (w > h)
            t = h;
        else t = w;

        // For 4000 by 3000 with minSide 540, t is 3000 and scale is 0.18, giving 720 by 540, so
        // sampleSize becomes (5 + 5) / 2 = 5.
        float scale = (float) minSide / t;
        int width = (int) (w * scale);
        int height = (int) (h * scale);
        opt.inJustDecodeBounds = false; // 这里一定要将其设置回false，因为之前我们将其设置成了true
        opt.inSampleSize = 1;
        // A failed bounds decode leaves both sizes at 0, and minSide 0 leaves width and height at
        // 0; both cases keep a sample size of 1.
        if (w != 0 && h != 0 && width != 0 && height != 0) {
            int sampleSize = ((w / width) + (h / height)) / 2;
            opt.inSampleSize = sampleSize;
        }
        File f = new File(path);
        InputStream is = new FileInputStream(f);
        Bitmap b;
        try {
            b = BitmapFactory.decodeStream(new BufferedInputStream(is), null, opt);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null means the file could not be decoded as an image.
        if (b == null) return null;

        int degree = ThumbnailImageUtil.readPictureDegree(path);//如果有旋转的话，旋转回来
        if (degree != 0) {
            matrix.postRotate(degree);
        }

        // This scales so the shorter side becomes exactly minSide: a decoded 800 by 600 gets 0.9
        // and ends at 720 by 540. Images smaller than minSide are enlarged, while minSide 0 gives
        // 0 and skips scaling.
        int s = b.getWidth() > b.getHeight() ? b.getHeight() : b.getWidth();
        float scaleSize = (float) minSide / s;
        if (scaleSize != 0) {
            matrix.postScale(scaleSize, scaleSize);
        }
        Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        return bitmap;
    }
}
