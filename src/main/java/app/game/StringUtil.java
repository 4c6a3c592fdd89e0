/*
 * Splits a string at every occurrence of one separator character into an array, keeping the
 * position of each part.
 */
package app.game;

import java.util.Vector;

public final class StringUtil {
    // empty parts come back as null
    public static String[] split(String source, char separator) {
        Vector vector = new Vector();
        int start = 0;
        int index = source.indexOf(separator);
        while (index >= 0) {
            String str;
            if ((str = source.substring(start, index)).equals(""))
                str = null;
            vector.addElement(str);
            start = index + 1;
            index = source.indexOf(separator, start);
        }
        String str1;
        if ((str1 = source.substring(start, source.length())).equals(""))
            str1 = null;
        vector.addElement(str1);
        String[] arrayOfString = new String[vector.size()];
        for (int i = 0; i < arrayOfString.length; i++)
            arrayOfString[i] = (String)vector.elementAt(i);
        return arrayOfString;
    }
}
