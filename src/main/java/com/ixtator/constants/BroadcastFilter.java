/*
 * Public string constants used as broadcast action names for ROS init, shutdown, node shutdown,
 * service disconnection, joystick view init and connect events.
 */
package com.ixtator.constants;

public class BroadcastFilter {

    /**
     * Init and shutdown each get separate START and FINISHED actions, marking the begin and end of
     * that phase.
     */
    public static final String ROS_INIT_START = "COM.EAI.ROS.INIT.START";
    public static final String ROS_INIT_FINISHED = "COM.EAI.ROS.INIT.FINISHED";
    public static final String ROS_SHUTDOWN_START = "COM.EAI.ROS.SHUTDOWN.START";
    public static final String ROS_NODEMAIN_SHUTDOWN = "COM.EAI.ROS.NODEMAIN.SHUTDOWN";
    public static final String ROS_SERVICE_DISCONNECTED = "COM.EAI.ROS.SERVICE.DISCONNECTED";
    public static final String ROS_SHUTDOWN_FINISHED = "COM.EAI.ROS.SHUTDOWN.FINISHED";
    public static final String VIRTUALJOYSTICKVIEW_INIT = "COM.EAI.VIRTUAL.INIT";
    // dashgo ros connect
    public final static String DASHGO_ROS_CONNECT = "COM.EAI.ROS.CONNECT";
}
