package com.ixtator.utils;

import android.os.Handler;

public class PathgoUtil {

    /**
     * Endpoint path segments appended after the port; the two save-map segments are followed
     * directly by the map name.
     */
    private static final String GMAPPING_APP_START = "gmappingAppStart";
    private static final String GMAPPING_APP_STOP = "gmappingAppStop";
    private static final String GMAPPING_APP_SAVE_MAP = "gmappingAppSaveMap";
    private static final String GMAPPING_IMU_APP_START = "gmappingImuAppStart";
    private static final String GMAPPING_IMU_APP_STOP = "gmappingImuAppStop";
    private static final String GMAPPING_IMU_APP_SAVE_MAP = "gmappingImuAppSaveMap";
    private static final String NAVIGATION_APP_START = "navigationAppStart";
    private static final String NAVIGATION_APP_STOP = "navigationAppStop";
    private static final String NAVIGATION_IMU_APP_START = "navigationImuAppStart";
    private static final String NAVIGATION_IMU_APP_STOP = "navigationImuAppStop";

    //Gmapping

    public static void gmappingByAppStart(String hostName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + GMAPPING_APP_START, method, handler, msgCode);
    }

    public static void gmappingByAppStop(String hostName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + GMAPPING_APP_STOP, method, handler, msgCode);
    }

    public static void saveGmappingMap(String hostName, String mapName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + GMAPPING_APP_SAVE_MAP + mapName, method, handler, msgCode);
    }

    //Gmapping with Imu

    public static void gmappingWithImuByAppStart(String hostName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + GMAPPING_IMU_APP_START, method, handler, msgCode);
    }

    public static void gmappingWithImuByAppStop(String hostName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + GMAPPING_IMU_APP_STOP, method, handler, msgCode);
    }

    public static void saveGmappingWithImuMap(String hostName, String mapName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + GMAPPING_IMU_APP_SAVE_MAP + mapName, method, handler, msgCode);
    }

    //Navigation

    public static void navigationByAppStart(String hostName, String method, Handler handler, int msgCode){
        // Navigation offers only start and stop here; none of its methods take a map name.
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + NAVIGATION_APP_START, method, handler, msgCode);
    }

    public static void navigationByAppStop(String hostName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + NAVIGATION_APP_STOP, method, handler, msgCode);
    }

    //Navigation with Imu

    public static void navigationWithImuByAppStart(String hostName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + NAVIGATION_IMU_APP_START, method, handler, msgCode);
    }

    public static void navigationWithImuByAppStop(String hostName, String method, Handler handler, int msgCode){
        HttpRosUtil.httpConnect("http://" + hostName + ":8080/" + NAVIGATION_IMU_APP_STOP, method, handler, msgCode);
    }
}
