/*
 * Packs a list of file paths into one ZIP archive at zipFile, streaming each file through a
 * 2048-byte buffer. Each entry takes the part of its path after the last '/', so two inputs with
 * the same file name give duplicate entry names, which ZipOutputStream rejects. Any I/O failure is
 * rethrown as a RuntimeException.
 */
package it.gear.mobilereplica.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Zipper {
    private String[] files;
    private String zipFile;

    private static final int BUFFER = 2048;

    public Zipper(String[] files, String zipFile) {
        this.files = files;
        this.zipFile = zipFile;
    }

    public void zip() {
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(zipFile);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                // Example: "/sdcard/logs/a.txt" becomes entry "a.txt". A path without '/' keeps
                // its full text, because lastIndexOf returns -1.
                ZipEntry entry = new ZipEntry(files[i].substring(files[i]
                        .lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing writes the archive's central directory and also closes the file stream
            // underneath.
            out.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
