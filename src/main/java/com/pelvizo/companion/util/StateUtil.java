/*
 * Loads a map of states from a string-array resource once, when the class is first used, and keeps
 * its keys as an alphabetically sorted array.
 */
package com.pelvizo.companion.util;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.R;

import java.util.Arrays;
import java.util.Map;

public class StateUtil {
    private static final Map<String, String> statesMap = Util.stringMapFromResource(PelvizoApp.getInstance(), R.array.states);
    private static String[] statesArray;

    static {
        // The static block runs after statesMap is assigned, because static initializers run in
        // source order.
        if (statesMap != null) {
            statesArray = statesMap.keySet().toArray(new String[0]);
            Arrays.sort(statesArray);
        } else {
            statesArray = null;
        }
    }

    public static Map<String, String> getStatesMap() {
        return statesMap;
    }

    public static String[] getStatesArray() {
        // A copy is returned, so a caller that changes the result leaves the shared sorted array
        // intact.
        String[] statesArrayCopy = new String[statesArray.length];
        System.arraycopy(statesArray, 0, statesArrayCopy, 0, statesArray.length);
        return statesArrayCopy;
    }
}
