/*
 * Reads navigation goals stored as Gson JSON in the private pathgo_saver preferences, and stores
 * or reads the robot's current pose in the same file. Goals under setup_goals and setup_goal come
 * back either as GoalRobotPose objects or as ROS PoseStamped messages built through
 * RobotPoseUtil.getPoseStamped. Every getter returns null when its key holds nothing.
 */
package com.ixtator.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtator.bean.FullRobotPose;
import com.ixtator.bean.GoalPoseStamped;
import com.ixtator.bean.GoalRobotPose;
import com.ixtator.bean.RobotPose;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import geometry_msgs.PoseStamped;

import java.util.ArrayList;
import java.util.List;

import org.ros.node.topic.Publisher;

public class PathgoSaver {

    /**
     * Converts each stored GoalRobotPose into a GoalPoseStamped that keeps its label and
     * description. The publisher serves only as a factory for fresh PoseStamped messages; nothing
     * is published here.
     */
    public static List<GoalPoseStamped> getGoals(Context context, Publisher<PoseStamped> pub){
        List<GoalPoseStamped> list = new ArrayList<GoalPoseStamped>();
        SharedPreferences prefs = context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("setup_goals","");
        // Returns null when nothing is stored, but an empty list when a stored array has no
        // entries.
        if (json.equals("")) return null;
        Gson gson = new Gson();
        List<GoalRobotPose> poses = gson.fromJson(json, new TypeToken<List<GoalRobotPose>>() {}.getType());
        for (int i = 0; i < poses.size(); i++){
            PoseStamped pose = pub.newMessage();
            pose = RobotPoseUtil.getPoseStamped(pose, poses.get(i).getRobotPose());
            GoalPoseStamped poseStampedGoal = new GoalPoseStamped(poses.get(i).getLabel(), pose, poses.get(i).getDesc());
            // Duplicates are skipped according to GoalPoseStamped's equals, so stored goals that
            // compare equal yield one entry, placed where the first of them appeared.
            if (!list.contains(poseStampedGoal)) list.add(poseStampedGoal);
        }
        return list;
    }

    /**
     * Fills the caller's msg from the single goal under setup_goal and returns whatever
     * getPoseStamped returns. msg is left untouched when nothing is stored.
     */
    public static PoseStamped getGoal(Context context, PoseStamped msg){
        SharedPreferences prefs = context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("setup_goal","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        GoalRobotPose message = gson.fromJson(json, new TypeToken<GoalRobotPose>() {}.getType());

        return RobotPoseUtil.getPoseStamped(msg, message.getRobotPose());
    }

    /**
     * Reads the same stored list as getGoals but returns the raw GoalRobotPose objects, without
     * conversion or duplicate removal.
     */
    public static List<GoalRobotPose> getRobotGoals(Context context){
        SharedPreferences prefs = context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("setup_goals","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        List<GoalRobotPose> currentList = gson.fromJson(json, new TypeToken<List<GoalRobotPose>>() {}.getType());


        return currentList;
    }

    public static GoalRobotPose getRobotGoal(Context context){
        SharedPreferences prefs = context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("setup_goal","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        GoalRobotPose message = gson.fromJson(json, new TypeToken<GoalRobotPose>() {}.getType());
        return message;
    }

    public static void setFullRobotPose(Context context, FullRobotPose message){
        SharedPreferences prefs = context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        // FullRobotPose uses current_robot_pose and RobotPose uses cur_robot_pose, so the two pose
        // kinds sit under separate keys in the same file.
        editor.putString("current_robot_pose",json);
        editor.commit();
    }

    public static FullRobotPose getFullRobotPose(Context context){
        SharedPreferences prefs = context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("current_robot_pose","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        FullRobotPose message = gson.fromJson(json, new TypeToken<FullRobotPose>() {}.getType());
        return message;
    }

    public static void setRobotPose(Context context, RobotPose message){
        SharedPreferences prefs = context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(message);
        editor.putString("cur_robot_pose",json);
        editor.commit();
    }

    public static RobotPose getRobotPose(Context context){
        SharedPreferences prefs = context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE);
        String json = prefs.getString("cur_robot_pose","");
        if (json.equals("")) return null;
        Gson gson = new Gson();
        RobotPose message = gson.fromJson(json, new TypeToken<RobotPose>() {}.getType());
        return message;
    }
}
