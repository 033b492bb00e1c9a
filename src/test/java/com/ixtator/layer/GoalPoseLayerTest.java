package com.ixtator.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import actionlib_msgs.GoalStatus;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoalPoseLayerTest extends LayerTestBase {

    /**
     * Touches set the initial pose, then in auto navigation tapped goals are driven in turn: after
     * the last goal of a finished route is removed, after goals cleared while the robot drives and
     * after a route whose last goal failed twice.
     */
    @Test
    public void touchesSetTheInitialPoseThenTappedGoalsAreDrivenInTurn() {
        GoalPoseLayer layer = new GoalPoseLayer(true);
        layer.setOnMapClickListener(clickRecorder);
        startView(layer);

        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        assertTrue("a goal before any initial pose is ignored " + clicks, clicks.isEmpty());
        layer.setInitPoseMode();
        checkInitialPose();

        // Pixel (x, y) is metre ((x - 540) / 200, (960 - y) / 200).
        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        place(940, 560, 940, 560);
        awaitTrail(1, 1, 2, 2);
        assertEquals(Arrays.asList("true 1.0,1.0", "true 2.0,2.0"), clicks);

        layer.clearLastGoalPose();
        place(340, 760, 340, 760);
        awaitTrail(-1, 1);

        place(740, 760, 740, 760);
        sync();
        layer.clearGoals();
        awaitTrail(1, 1);
        place(340, 760, 340, 760);
        place(340, 1160, 340, 1160);
        awaitTrail(-1, 1, -1, -1);

        // (60, 0) is out of the robot's reach: its sending and its retry each end in one ABORTED.
        place(12540, 960, 12540, 960);
        await("the failures", () -> results(GoalStatus.ABORTED) == 2);
        sync();
        place(640, 660, 640, 660);
        awaitTrail(0.5, 1.5);

        // The goals removed down to none, and once more: the next tapped goal is driven at once,
        // with the click listener cleared.
        layer.setOnMapClickListener(null);
        layer.setInitPoseMode();
        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        awaitTrail(1, 1);
        for (int i = 0; i < 2; i++) {
            layer.clearLastGoalPose();
            layer.clearLastlMarkerPoint();
        }
        place(340, 760, 340, 760);
        awaitTrail(-1, 1);
    }

    @Test
    public void navigationFromCodeDrivesPosesListsAndMarkPaths() throws Exception {
        GoalPoseLayer layer = new GoalPoseLayer(false);
        startView(layer);
        driveFromCode(layer);
    }
}
