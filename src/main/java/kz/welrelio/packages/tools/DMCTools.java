/*
 * Static helpers for the download tooling: a buffered channel-to-channel copy, parsing and
 * searching comma-separated integer lists, wrapping parameter and filesystem objects in weak
 * references, and text cleanup for jar parameters and in-progress file names. None of the methods
 * share state, so they can be called in any order.
 */
package kz.welrelio.packages.tools;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import kz.welrelio.packages.filesystems.DMCFileSystems;
import kz.welrelio.packages.parameters.DMCTransferParameters;

public class DMCTools {

    /**
     * Copies all data from the source channel to the destination channel
     * through an intermediate buffer.
     *
     * @param src  source channel
     * @param dest destination channel
     */
    public static void fastChannelCopy(ReadableByteChannel src, WritableByteChannel dest) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(262144);
        while ((src.read(buffer)) != -1) {
            buffer.flip();
            dest.write(buffer);
            buffer.compact();
        }
        // After end of stream the buffer may still hold bytes; flip and write until it is empty.
        buffer.flip();
        while (buffer.hasRemaining()) {
            dest.write(buffer);
        }
    }

    /**
     * Splits on commas with no trimming, so "1,2,3" gives {1,2,3}, but "1, 2" or an empty string
     * makes Integer.parseInt throw NumberFormatException. A null input returns an empty array
     * rather than throwing.
     */
    public static int[] stringToIntArray(String params) {
        if (params != null) {
            String[] sArr = params.split(",");
            List<Integer> iArr = new ArrayList<>();
            for (String sV : sArr) {
                iArr.add(Integer.parseInt(sV));
            }
            return iArr.stream().mapToInt(i -> i).toArray();
        } else {
            return new int[0];
        }
    }

    public static boolean containsInArray(int[] array, int key) {
        return IntStream.of(array).anyMatch(n -> n == key);
    }

    public static WeakReference<DMCTransferParameters> getWeekReferenceParameters(DMCTransferParameters obj) {
        return new WeakReference<>(obj);
    }

    public static WeakReference<DMCFileSystems> getWeekReferenceFileSystems(DMCFileSystems obj) {
        return new WeakReference<>(obj);
    }

    /**
     * Drops every space, tab and carriage return, then turns each newline into one space. For
     * example, "a = 1\r\nb = 2" becomes "a=1 b=2".
     */
    public static String reformatJarParams(String text) {
        return text.replace(" ", "").replace("\t", "").replace("\r", "").replace("\n", " ");
    }

    /**
     * Removes every occurrence of the "_downloading_" marker, wherever it appears in the name.
     */
    public static String originalFileName(String fileName) {
        return fileName.replace("_downloading_", "");
    }
}
