package com.ixtator.layer;

import static org.junit.Assert.assertEquals;

import com.ixtator.utils.RobotGoalSaver;

import actionlib_msgs.GoalStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pixel (x, y) is metre ((x - 540) / 200, (960 - y) / 200). */
@RunWith(RobolectricTestRunner.class)
public class SingleGoalPoseActionLayerTest extends LayerTestBase {
    private SingleGoalPoseActionLayer layer;

    private void start() {
        layer = new SingleGoalPoseActionLayer(app);
        startView(layer);
    }

    @Test
    public void theSavedPoseThenATouchedGoalIsDriven() {
        List<Byte> heard = new CopyOnWriteArrayList<>();
        start();
        layer.setOnMapClickListener(clickRecorder);
        layer.setOnGoalStatusListener(heard::add);
        // navToGoalPose() drives the pose saved with RobotGoalSaver.
        RobotGoalSaver.savePose(app, pose(2, -1));
        layer.navToGoalPose();
        awaitTrail(2, -1);

        // A goal before any initial pose is dropped, and the click listener hears of none.
        layer.setGoalPoseMode();
        place(540, 560, 540, 560);
        layer.setInitPoseMode();
        checkInitialPose();
        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        awaitTrail(1, 1);
        assertEquals(Arrays.asList("true 1.0,1.0"), clicks);
        assertEquals(Arrays.asList("2.0,-1.0", "1.0,1.0"), probe.simpleGoals);
        assertEquals(Arrays.asList("map", "map"), stampedGoalFrames());
        assertEquals(statuses(), heard);
    }

    @Test
    public void continueAfterAnInitialPoseResendsTheLastGoal() {
        start();
        layer.navToGoalPose(pose(1, 1));
        layer.cancelNavigation();
        await("the cancel", () -> results(GoalStatus.PREEMPTED) == 2);
        // Neither a touched initial pose (the click listener cleared) nor setInitRobotPose replaces
        // the goal.
        layer.setOnMapClickListener(null);
        place(340, 960, 340, 960);
        layer.continueNavigation();
        awaitTrail(1, 1);
        layer.setInitRobotPose(pose(0, -1));
        layer.continueNavigation();
        awaitTrail(1, 1);
        assertEquals(Arrays.asList("1.0,1.0", "1.0,1.0", "1.0,1.0"), probe.simpleGoals);
    }
}
