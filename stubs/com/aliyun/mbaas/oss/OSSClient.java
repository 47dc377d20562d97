// Stand-in for the Aliyun OSS mbaas SDK's storage client. It keeps every object as a file named
// by its key under one folder of this machine (by default <java.io.tmpdir>/velvivo-oss, so key
// "avatar/H_1.png" is <java.io.tmpdir>/velvivo-oss/avatar/H_1.png). All calls block.
package com.aliyun.mbaas.oss;

import com.aliyun.mbaas.oss.model.OSSException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OSSClient {

    /** Reports how many bytes of an object have been copied so far; total is always above 0. */
    public interface ProgressListener {
        void onProgress(int current, int total);
    }

    private static final int BUFFER_SIZE = 8192;

    private final File root;

    public OSSClient(File root) {
        this.root = root;
        root.mkdirs();
    }

    public static File getDefaultStorageDir() {
        return new File(System.getProperty("java.io.tmpdir"), "velvivo-oss");
    }

    /** Stores the file under the key, replacing any object already there. */
    public void putObject(String objectKey, File source, ProgressListener listener)
            throws FileNotFoundException, OSSException {
        if (!source.isFile()) {
            throw new FileNotFoundException(source.getPath());
        }
        File target = objectFile(objectKey);
        target.getParentFile().mkdirs();
        copy(source, target, listener);
    }

    /** Writes the object to the target file; the file is complete when this returns. */
    public void getObject(String objectKey, File target, ProgressListener listener) throws OSSException {
        File source = objectFile(objectKey);
        if (!source.isFile()) {
            throw new OSSException("NoSuchKey: " + objectKey);
        }
        File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        copy(source, target, listener);
    }

    /** Removes the object. Deleting a key that holds nothing succeeds, as on the service. */
    public void deleteObject(String objectKey) throws OSSException {
        File file = objectFile(objectKey);
        if (file.exists() && !file.delete()) {
            throw new OSSException("cannot delete " + objectKey);
        }
    }

    private File objectFile(String objectKey) throws OSSException {
        try {
            File file = new File(root, objectKey).getCanonicalFile();
            if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new OSSException("InvalidObjectName: " + objectKey);
            }
            return file;
        } catch (IOException e) {
            throw new OSSException("InvalidObjectName: " + objectKey, e);
        }
    }

    /** Copies through a temporary file beside the target, so readers never see half a file. */
    private static void copy(File from, File to, ProgressListener listener) throws OSSException {
        File part = new File(to.getPath() + ".part");
        int total = (int) from.length();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(part);
            byte[] buffer = new byte[BUFFER_SIZE];
            int done = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                if (listener != null && total > 0) {
                    listener.onProgress(done, total);
                }
            }
            out.close();
            out = null;
            if (to.exists() && !to.delete() || !part.renameTo(to)) {
                throw new OSSException("cannot write " + to.getPath());
            }
        } catch (IOException e) {
            throw new OSSException(e.getMessage(), e);
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            part.delete();
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
