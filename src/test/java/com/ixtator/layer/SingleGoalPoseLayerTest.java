package com.ixtator.layer;

import static org.junit.Assert.assertEquals;

import actionlib_msgs.GoalStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pixel (x, y) is metre ((x - 540) / 200, (960 - y) / 200). */
@RunWith(RobolectricTestRunner.class)
public class SingleGoalPoseLayerTest extends LayerTestBase {
    private final SingleGoalPoseLayer layer = new SingleGoalPoseLayer();

    @Test
    public void oneGoalByTouchThenOneFromCode() {
        List<Byte> heard = new CopyOnWriteArrayList<>();
        layer.setOnMapClickListener(clickRecorder);
        layer.setOnGoalStatusListener(heard::add);
        startView(layer);

        // A goal before any initial pose is dropped.
        layer.setGoalPoseMode();
        place(540, 560, 540, 560);
        layer.setInitPoseMode();
        checkInitialPose();
        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        awaitTrail(1, 1);
        layer.navToGoalPose(pose(2, -1));
        awaitTrail(2, -1);
        assertEquals(Arrays.asList("1.0,1.0", "2.0,-1.0"), probe.simpleGoals);
        assertEquals(Arrays.asList("map", "map"), stampedGoalFrames());
        assertEquals(Arrays.asList("true 1.0,1.0"), clicks);
        assertEquals(statuses(), heard);

        // With the click listener cleared, a touched initial pose still goes out.
        layer.setOnMapClickListener(null);
        layer.setInitPoseMode();
        place(340, 960, 340, 960);
        await("the initial pose", () -> robotAt(-1, 0));
    }

    @Test
    public void continueAfterSetInitRobotPoseResendsTheGoal() {
        startView(layer);
        // Without a goal, cancel and continue send nothing.
        layer.cancelNavigation();
        layer.continueNavigation();

        layer.navToGoalPose(pose(1, 1));
        layer.cancelNavigation();
        await("the cancel", () -> results(GoalStatus.PREEMPTED) == 2);
        // The initial pose does not replace the goal that continueNavigation sends.
        layer.setInitRobotPose(pose(-1, -1));
        layer.continueNavigation();
        awaitTrail(1, 1);
        assertEquals(Arrays.asList("1.0,1.0", "1.0,1.0"), probe.simpleGoals);
    }
}
