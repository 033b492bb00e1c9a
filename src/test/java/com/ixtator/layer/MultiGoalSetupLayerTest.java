package com.ixtator.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtator.utils.RobotGoalSaver;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pixel (x, y) is metre ((x - 540) / 200, (960 - y) / 200). */
@RunWith(RobolectricTestRunner.class)
public class MultiGoalSetupLayerTest extends LayerTestBase {

    @Test
    public void aRouteSetUpByTouchIsSavedWithoutDuplicatesAndNotDriven() {
        MultiGoalSetupLayer layer = new MultiGoalSetupLayer(app);
        layer.setOnMapClickListener(clickRecorder);
        startView(layer);

        // A goal before any initial pose is dropped.
        layer.setGoalPoseMode();
        place(540, 560, 540, 560);
        layer.setInitPoseMode();
        checkInitialPose();
        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        place(940, 1160, 940, 1160);
        place(740, 760, 740, 760);
        assertEquals(Arrays.asList(pose(1, 1), pose(2, -1)), RobotGoalSaver.getPoses(app));
        assertEquals(Arrays.asList("true 1.0,1.0", "true 2.0,-1.0", "true 1.0,1.0"), clicks);

        layer.clearGoalPoses();
        place(340, 560, 340, 560);
        assertEquals(Arrays.asList(pose(-1, 2)), RobotGoalSaver.getPoses(app));

        // The initial pose, published after the goals and with the click listener cleared, reaches
        // the robot; no goal went out before it.
        layer.setOnMapClickListener(null);
        layer.setInitPoseMode();
        place(540, 960, 540, 960);
        await("the initial pose", () -> robotAt(0, 0));
        assertEquals(0, probe.simpleGoals.size());
        assertNull(robot.getDrivingGoalId());
    }
}
