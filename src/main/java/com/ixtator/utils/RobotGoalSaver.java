/*
 * Stores a current robot pose, a single robot pose and a list of robot poses as Gson JSON in the
 * private pose_saver preferences, each under its own fixed key, and reads them back. Saves commit
 * synchronously, and loads return null when the key holds nothing.
 */
package com.ixtator.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtator.bean.RobotPose;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class RobotGoalSaver {
    /**
     * Uses the pose_saver file, which is separate from the other savers' files, so its
     * current_robot_pose key does not clash with the same key used in theirs.
     */
    public static void saveCurrentPose(Context context, RobotPose message){
        SharedPreferences prefs = context.getSharedPreferences("pose_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString("current_robot_pose",json);
        editor.commit();
    }

    public static RobotPose getCurrentPose(Context context){
        SharedPreferences prefs = context.getSharedPreferences("pose_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("current_robot_pose","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        RobotPose message = gson.fromJson(json, new TypeToken<RobotPose>() {}.getType());
        return message;
    }

    public static void savePose(Context context, RobotPose message){
        SharedPreferences prefs = context.getSharedPreferences("pose_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString("robot_pose",json);
        editor.commit();
    }

    public static RobotPose getPose(Context context){
        SharedPreferences prefs = context.getSharedPreferences("pose_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("robot_pose","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        RobotPose message = gson.fromJson(json, new TypeToken<RobotPose>() {}.getType());
        return message;
    }

    /**
     * The whole list replaces the previous one under robot_poses, and nothing is appended. To add
     * a pose, callers read the list with getPoses, extend it and save it back.
     */
    public static void savePoses(Context context, List<RobotPose> message){
        SharedPreferences prefs = context.getSharedPreferences("pose_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString("robot_poses",json);
        editor.commit();
    }

    public static List<RobotPose> getPoses(Context context){
        SharedPreferences prefs = context.getSharedPreferences("pose_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("robot_poses","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        // The TypeToken keeps the RobotPose element type, so Gson returns RobotPose objects rather
        // than generic maps.
        List<RobotPose> currentList = gson.fromJson(json, new TypeToken<List<RobotPose>>() {}.getType());
        return currentList;
    }
}
