/*
 * Shared static settings: a polyline width, three filter codes, a fixed time zone ID, and lists of
 * status codes keyed by a tracker-number prefix.
 */
package com.elterix.geolocsol.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Const {
    public static int POLINE_WIDTH = 8;
    public static int FILTER_BY_DATE = 2;
    public static int FILTER_BY_NAME = 1;
    public static int FILTER_BY_TYPE = 3;


    private static ArrayList<String> batteryStatus1 = new ArrayList<>(Arrays.asList("00000210", "00000050", "00000010"));
    private static ArrayList<String> batteryStatus2 = new ArrayList<>(Arrays.asList("00430100", "00C30100",
            "00630100", "00D30100", "00430900", "00E30100", "00030100", "00A30300", "00920100"));
    /**
     * Keys are the first character of a tracker number. Prefixes 4 and 6 share one list object, so
     * a change made through either key shows under both.
     */
    public static Map<String, ArrayList<String>> batteryStatus = new HashMap<String, ArrayList<String>>() {{
        put("3", batteryStatus1);
        put("4", batteryStatus2);
        put("6", batteryStatus2);
    }};


    public static String TIME_ZONE = "GMT+1";


}
