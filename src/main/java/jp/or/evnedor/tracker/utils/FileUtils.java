/*
 * Reads a whole file or stream into a String, decoding the collected bytes with a charset at the
 * end.
 */
package jp.or.evnedor.tracker.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {
    public static String readTextFile(File file) throws FileNotFoundException, IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            // Files are always decoded as UTF-8, and the finally block closes the stream even when
            // reading throws.
            return readText(fis, "utf-8");
        }
        finally {
            fis.close();
        }
    }
    /**
     * Leaves the stream open; the caller closes it.
     */
    public static String readText(InputStream inputStream, String charset) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x1000];
        int len;
        // read returns -1 only at the end of the stream, so a read of zero bytes just loops again.
        while(0 <= (len = inputStream.read(buffer))) {
            bos.write(buffer, 0, len);
        }
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        return bos.toString(charset);
    }
}
