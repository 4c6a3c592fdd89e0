/*
 * Reads images and raw bytes from application resources under an x directory, with one lazily
 * created instance for byte reads.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static ResourceLoader instance;
    
    public static ResourceLoader getInstance() {
        if (ResourceLoader.instance == null) {
            ResourceLoader.instance = new ResourceLoader();
        }
        return ResourceLoader.instance;
    }
    
    /**
     * Returns null after printing the trace when the image cannot be read.
     */
    public static Image loadImage(final String s) {
        try {
            return Image.createImage("/x/" + s);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Tries x/ first, which Class.getResourceAsStream resolves against this class's package, then
     * /x/ from the resource root. The first readable one wins, otherwise the result is null.
     */
    public final byte[] loadBytes(final String s) {
        final String[] array = { "x/" + s, "/x/" + s };
        byte[] readResource = null;
        for (int i = 0; i < array.length; ++i) {
            if ((readResource = this.readResource(array[i])) != null) {
                return readResource;
            }
        }
        return null;
    }
    
    /**
     * A missing resource gives a null stream whose first read throws, so this returns null;
     * otherwise bytes are copied in 100-byte chunks.
     */
    private byte[] readResource(final String s) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(s));
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final byte[] b = new byte[100];
            int read;
            while ((read = dataInputStream.read(b)) != -1) {
                byteArrayOutputStream.write(b, 0, read);
            }
            dataInputStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
    }
}
