/*
 * Strips accents by decomposing text to NFD and deleting the combining marks, so é becomes e.
 */
package com.garlano.mytuner.dataprovider.helpers;

import java.text.Normalizer;

public class StringHelpers {

    public static String removeAccents(String str) {
        if(null == str) {
            return null;
        }

        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");//$NON-NLS-1$//$NON-NLS-2$
    }
}
