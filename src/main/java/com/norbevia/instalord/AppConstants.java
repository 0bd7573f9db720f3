/*
 * Holds the preferences name and the folder names used to build the download and gallery paths.
 */
package com.norbevia.instalord;

public class AppConstants {
    public static String prefsName="PREFS";
    public  static String rootFolder="InstaLord";
    public  static String imagesFolder="Images";
    public  static String videosFolder="Videos";
}
