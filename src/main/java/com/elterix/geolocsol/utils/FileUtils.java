package com.elterix.geolocsol.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Writes the bytes to the file, creating its folder when it does not exist yet.
     */
    public static void saveFile(byte[] fileBytes, File file) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(fileBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
