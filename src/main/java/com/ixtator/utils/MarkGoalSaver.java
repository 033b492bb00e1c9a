/*
 * Persists robot poses, marked poses and marked paths as Gson JSON strings in private
 * SharedPreferences files, and reads them back into objects. Pose data lives in the
 * mark_pose_saver file and path data in mark_path_saver. Current and single poses, pose lists and
 * path lists use fixed keys, while individual marked poses and paths are keyed by a caller-chosen
 * name in the same files. Every save serialises and commits synchronously, so a value is readable
 * as soon as its save call returns, and every load returns null when its key is absent.
 */
package com.ixtator.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtator.bean.FullRobotPose;
import com.ixtator.bean.MarkPath;
import com.ixtator.bean.MarkPose;
import com.ixtator.bean.RobotPose;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MarkGoalSaver {
    //FullRobotPose
    public static void saveCurrentPose(Context context, FullRobotPose message){
        SharedPreferences prefs = context.getSharedPreferences("mark_pose_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString("current_robot_pose",json);
        editor.commit();
    }

    public static FullRobotPose getCurrentPose(Context context){
        SharedPreferences prefs = context.getSharedPreferences("mark_pose_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("current_robot_pose","");
        // A missing key yields the empty default, which is mapped to null rather than to an empty
        // object, so callers have to check for null.
        if (json.equals("")) return null;
        Gson gson = new Gson();
        FullRobotPose message = gson.fromJson(json, new TypeToken<FullRobotPose>() {}.getType());
        return message;
    }

    //RobotPose
    public static void savePose(Context context, RobotPose message){
        SharedPreferences prefs = context.getSharedPreferences("mark_pose_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString("robot_pose",json);
        editor.commit();
    }

    public static RobotPose getPose(Context context){
        SharedPreferences prefs = context.getSharedPreferences("mark_pose_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("robot_pose","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        RobotPose message = gson.fromJson(json, new TypeToken<RobotPose>() {}.getType());
        return message;
    }

    //MarkPose
    public static void saveMarkPose(Context context, MarkPose message, String poseName){
        SharedPreferences prefs = context.getSharedPreferences("mark_pose_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString(poseName,json);
        editor.commit();
    }

    public static MarkPose getMarkPose(Context context, String poseName){
        SharedPreferences prefs = context.getSharedPreferences("mark_pose_saver", Context.MODE_PRIVATE);
        String json = prefs.getString(poseName,"");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        MarkPose message = gson.fromJson(json, new TypeToken<MarkPose>() {}.getType());
        return message;
    }

    //MarkPose List
    public static void saveMarkPoses(Context context, List<MarkPose> message){
        SharedPreferences prefs = context.getSharedPreferences("mark_pose_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        // The whole list is stored as one JSON array under mark_poses; saving replaces the
        // previous list entirely, with no merging.
        String json = gson.toJson(message);
        editor.putString("mark_poses",json);
        editor.commit();
    }

    public static List<MarkPose> getMarkPoses(Context context){
        SharedPreferences prefs = context.getSharedPreferences("mark_pose_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("mark_poses","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        // The TypeToken carries the generic element type, which a plain List class would lose to
        // erasure, so Gson builds MarkPose elements instead of generic maps.
        List<MarkPose> list = gson.fromJson(json, new TypeToken<List<MarkPose>>() {}.getType());
        return list;
    }

    //MarkPath
    public static void saveMarkPath(Context context, MarkPath message, String pathName){
        SharedPreferences prefs = context.getSharedPreferences("mark_path_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString(pathName,json);
        editor.commit();
    }

    public static MarkPath getMarkPath(Context context, String pathName){
        SharedPreferences prefs = context.getSharedPreferences("mark_path_saver", Context.MODE_PRIVATE);
        String json = prefs.getString(pathName,"");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        MarkPath message = gson.fromJson(json, new TypeToken<MarkPath>() {}.getType());
        return message;
    }

    //MarkPath List
    public static void saveMarkPaths(Context context, List<MarkPath> message){
        SharedPreferences prefs = context.getSharedPreferences("mark_path_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString("mark_paths",json);
        editor.commit();
    }

    public static List<MarkPath> getMarkPaths(Context context){
        SharedPreferences prefs = context.getSharedPreferences("mark_path_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("mark_paths","");
        // No stored list returns null, while a stored empty array returns an empty list, so
        // callers can tell the two cases apart.
        if (json.equals("")) return null;
        Gson gson = new Gson();
        List<MarkPath> list = gson.fromJson(json, new TypeToken<List<MarkPath>>() {}.getType());
        return list;
    }

}
