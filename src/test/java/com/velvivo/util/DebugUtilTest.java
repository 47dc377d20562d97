package com.velvivo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velvivo.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A crash anywhere in the app is written to an error log (CrashHandler through DebugUtil) and
 * then handed on to the handler installed before, which ends the process as usual.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugUtilTest {

    @Test
    public void crashIsLoggedThenHandedOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        try {
            // the platform's handler, in place when the app installs its own
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
            CrashHandler.getInstance().setCustomCrashHanler(app);
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("upload failed");
            });
            worker.start();
            worker.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("upload failed", handedOn[0].getMessage());
        File dir = app.getExternalFilesDir("debug");
        File[] logs = (dir != null ? dir : new File(app.getFilesDir(), "debug")).listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("java.lang.IllegalStateException: upload failed"));
    }
}
