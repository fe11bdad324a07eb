package app.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.util.Log2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * An image of a network (photo, unit icon, network icon). index numbers it in the network;
 * imageId is its cloud id, or for an image not yet uploaded the index as text (ids shorter than
 * 8 characters are local). The PNG data is kept in the network's folder, in a file named by the
 * index, and the decoded bitmap is cached.
 */
public class BitmapSource2 {
    public Network2 network;
    public int index;
    public String imageId;
    public Bitmap cachedBitmap;
    private byte[] data;
    private String fileName;

    public BitmapSource2(Network2 network) {
        this.network = network;
    }

    public BitmapSource2(Network2 network, int index, String imageId) {
        this.network = network;
        this.index = index;
        this.imageId = imageId;
    }

    /**
     * The file of the data, null without a network.
     */
    private File getFile() {
        if (network == null) {
            return null;
        }
        return new File(network.getNetworkDir(), fileName != null ? fileName : String.valueOf(index));
    }

    public void setImageId(String imageId) {
        if (!Objects.equals(imageId, this.imageId)) {
            this.imageId = imageId;
            if (network != null) {
                network.markChanged();
            }
        }
    }

    /**
     * The PNG data, read from the file when it is not in memory; null when there is none.
     */
    public synchronized byte[] getData() {
        if (data == null) {
            File file = getFile();
            if (file != null && file.isFile()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    byte[] bytes = new byte[(int) file.length()];
                    int read = 0;
                    while (read < bytes.length) {
                        int n = in.read(bytes, read, bytes.length - read);
                        if (n < 0) {
                            break;
                        }
                        read += n;
                    }
                    data = read == bytes.length ? bytes : null;
                } catch (IOException e) {
                    Log2.error(this + " read " + e, e);
                }
            }
        }
        return data;
    }

    public boolean hasData() {
        return getData() != null;
    }

    /**
     * Takes new data (a download, a copy) and stores it in the file; the cached bitmap is dropped.
     */
    public synchronized void setData(byte[] data) {
        this.data = data;
        this.cachedBitmap = null;
        save(getFile());
    }

    /**
     * Takes a new picture: cached as is and stored as PNG.
     */
    public synchronized void setBitmap(Bitmap bitmap) {
        this.cachedBitmap = bitmap;
        if (bitmap == null) {
            this.data = null;
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        this.data = out.toByteArray();
        save(getFile());
    }

    /**
     * The cached bitmap, decoded from the data the first time; null without data.
     */
    public synchronized Bitmap getBitmap() {
        if (cachedBitmap == null) {
            cachedBitmap = loadBitmap();
        }
        return cachedBitmap;
    }

    /**
     * Decodes the data anew, without the cache.
     */
    public Bitmap loadBitmap() {
        byte[] bytes = getData();
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    /**
     * Writes the data to a file of that name in the network's folder and keeps using it.
     */
    public synchronized void saveAs(String name) {
        byte[] bytes = getData();
        this.fileName = name;
        if (bytes != null) {
            this.data = bytes;
            save(getFile());
        }
    }

    /**
     * Frees the memory: the cached bitmap and the data, which stays in the file.
     */
    public synchronized void release() {
        this.cachedBitmap = null;
        this.data = null;
    }

    /**
     * Forgets the content, also the file, so the image is downloaded again.
     */
    public synchronized void reset() {
        release();
        File file = getFile();
        if (file != null && file.isFile() && !file.delete()) {
            Log2.debug(this + " reset: could not delete " + file);
        }
    }

    private void save(File file) {
        if (file == null || data == null) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            Log2.debug(this + " save: no folder " + dir);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log2.error(this + " save " + e, e);
        }
    }

    @Override
    public String toString() {
        return "BitmapSource2(index=" + index + ", id=" + imageId + ")";
    }
}
