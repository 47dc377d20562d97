/*
 * Uploads a 20000-byte file through AliyunOssClientService, collects what its listener reports,
 * then opens ImageActivity on the same name and compares the downloaded file byte for byte. A
 * second test opens the viewer on a name never uploaded and expects no file and no download
 * button. Single-element arrays let the anonymous listener hand results to the test method that
 * polls them.
 */
package com.velvivo.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.velvivo.Constants;
import com.velvivo.R;
import com.velvivo.TestUtil;
import com.velvivo.activity.ImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * An avatar goes up to object storage as the avatar screen uploads it ("avatar/H_<name>", with
 * progress, the key handed back, on the main thread), and the full-size viewer downloads it back
 * into the head image folder and shows it.
 */
@RunWith(RobolectricTestRunner.class)
public class AliyunOssClientServiceTest {

    @Test
    public void uploadedAvatarIsDownloadedByTheViewer() throws Exception {
        // A name built from the current time, so a file left by an earlier run cannot make the
        // download pass.
        String name = System.currentTimeMillis() + ".png";
        File crop = new File(RuntimeEnvironment.getApplication().getCacheDir(), "H_" + name);
        byte[] png = new byte[20000];
        for (int i = 0; i < png.length; i++) {
            // The cast keeps the low 8 bits, so values repeat every 256 bytes. A truncated or
            // shifted download then fails the array comparison.
            png[i] = (byte) i;
        }
        Files.write(crop.toPath(), png);

        String[] done = new String[1];
        // Starts true and is ANDed on every callback, so a single call off the main thread makes
        // it false.
        boolean[] onMain = {true};
        // Holds current and total from the last progress call; the last call must report all 20000
        // bytes.
        int[] lastProgress = new int[2];
        AliyunOssClientService.uploadFile(crop.getPath(), "avatar/H_" + name, new AbstractUploadFileListener() {
            @Override
            public void onProgress(String objectKey, int current, int total) {
                onMain[0] &= Looper.myLooper() == Looper.getMainLooper();
                lastProgress[0] = current;
                lastProgress[1] = total;
            }

            @Override
            public void onSuccess(String objectKey) {
                onMain[0] &= Looper.myLooper() == Looper.getMainLooper();
                done[0] = objectKey;
            }
        });
        assertTrue(TestUtil.waitFor(() -> done[0] != null));
        assertEquals("avatar/H_" + name, done[0]);
        assertTrue(onMain[0]);
        assertEquals(png.length, lastProgress[0]);
        assertEquals(png.length, lastProgress[1]);

        // Opened on "avatar/" plus the name without "H_", yet the file is expected under "H_" plus
        // the name in the head image folder.
        Activity viewer = open("avatar/" + name);
        View download = viewer.findViewById(R.id.bar_btn_download);
        // The download button shows once the image is loaded, which is the point at which the file
        // is checked.
        assertTrue(TestUtil.waitFor(() -> download.getVisibility() == View.VISIBLE));
        assertArrayEquals(png, Files.readAllBytes(new File(Constants.getHeadImageDir() + "H_" + name).toPath()));
        assertEquals(View.GONE, viewer.findViewById(R.id.chatting_image_loadding).getVisibility());
    }

    /** An avatar storage does not hold fails the download: the viewer offers nothing to save. */
    @Test
    public void missingAvatarFailsTheDownload() throws Exception {
        String name = "missing" + System.currentTimeMillis() + ".png";
        Activity viewer = open("avatar/" + name);
        View progress = viewer.findViewById(R.id.chatting_image_loadding);
        // The spinner hiding marks the end of the failed attempt; only then are the button and
        // file checked.
        assertTrue(TestUtil.waitFor(() -> progress.getVisibility() == View.GONE));
        assertEquals(View.GONE, viewer.findViewById(R.id.bar_btn_download).getVisibility());
        assertFalse(new File(Constants.getHeadImageDir() + "H_" + name).exists());
    }

    private static Activity open(String avatar) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class);
        intent.putExtra("pName", avatar);
        intent.putExtra("type", "person");
        // Extras name the stored object and mark it as a person's image. setup() runs the activity
        // through create, start and resume.
        return Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
    }
}
