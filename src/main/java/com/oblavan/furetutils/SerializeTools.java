/*
 * Rewrites a path inside serialized bytes where a string is preceded by a two-byte big-endian
 * length. Every occurrence of oldPath's UTF-8 bytes is replaced by newPath's, and the preceding
 * length is shifted by the byte-length difference. The file variant reads the whole file into
 * memory and returns the rewritten bytes without writing them back.
 */
package com.oblavan.furetutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SerializeTools {


    public static byte[] changePathInSerializedFile(File file, String oldPath, String newPath) throws IOException {
        byte srcContent[] = new byte[(int)file.length()];
        FileInputStream fi= new FileInputStream(file);
        fi.read(srcContent);
        fi.close();
        byte destContent[] = changePathInSerializedData(srcContent, oldPath, newPath);
        return destContent;
    }

    public static byte[] changePathInSerializedData(byte srcContent[], String oldPath, String newPath) throws IOException {
        byte oldPathBytes[] = oldPath.getBytes("UTF-8");
        byte newPathBytes[] = newPath.getBytes("UTF-8");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        int lengthCorrection = newPathBytes.length - oldPathBytes.length;

        int i = 0;
        while (i < srcContent.length) {
            boolean pathFound = false;
            // The match is tested starting two bytes after i, so i points at the length prefix
            // that is rewritten when the path is found.
            int end = i + 2 + oldPathBytes.length;
            if (end <= srcContent.length) {
                pathFound = true;
                for (int k = i + 2; k < end; k++) {
                    if (oldPathBytes[k - i - 2] != srcContent[k]) {
                        pathFound = false;
                        break;
                    }
                }
            }
            if (pathFound) {
                // The prefix is adjusted by the difference rather than set to the new path length,
                // because the stored string may continue past the path. For example, old "/a" (2
                // bytes) and new "/abc" (4 bytes) turn a prefix of 0x00 0x05 into 0x00 0x07.
                int oldLength = ((int)(srcContent[i] & 0xFF) << 8) + (int)(srcContent[i+1] & 0xFF);
                int newLength = oldLength + lengthCorrection;
                outputStream.write((newLength >> 8) & 0xFF);
                outputStream.write(newLength & 0xFF);

                outputStream.write(newPathBytes);
                // Together with the i++ below, this resumes scanning at the first byte after the
                // matched path.
                i = end - 1;

            } else {
                outputStream.write(srcContent[i]);
            }

            i ++;

        }
        outputStream.flush();
        outputStream.close();
        byte[] destContent = outputStream.toByteArray();
        return destContent;
    }

}
