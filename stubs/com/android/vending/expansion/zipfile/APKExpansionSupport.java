// Stand-in for Google's APK-expansion zip library (com.android.vending.expansion.zipfile.APKExpansionSupport): opens the
// expansion files as one ZipResourceFile.
package com.android.vending.expansion.zipfile;

import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Later files patch earlier ones: an entry of the same name replaces the earlier entry. Null
     * when no file is given.
     */
    public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException {
        ZipResourceFile zipFile = null;
        for (String expansionFile : expansionFiles) {
            if (zipFile == null) {
                zipFile = new ZipResourceFile(expansionFile);
            } else {
                zipFile.addPatchFile(expansionFile);
            }
        }
        return zipFile;
    }
}
