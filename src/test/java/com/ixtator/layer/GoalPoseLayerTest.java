package com.ixtator.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoalPoseLayerTest extends LayerTestBase {

    /** Issue 4 (done when), the auto navigation chain, and issue 11.5. */
    @Test
    public void touchesSetTheInitialPoseThenTappedGoalsAreDrivenInTurn() {
        GoalPoseLayer layer = new GoalPoseLayer(true);
        List<String> clicks = new CopyOnWriteArrayList<>();
        layer.setOnMapClickListener((goal, pose) -> clicks.add(goal + " " + xy(pose.getPointX(), pose.getPointY())));
        startView(layer);

        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        assertTrue("a goal before any initial pose is ignored " + clicks, clicks.isEmpty());
        layer.setInitPoseMode();
        checkInitialPose(clicks);

        // Pixel (x, y) is metre ((x - 540) / 200, (960 - y) / 200).
        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        place(940, 560, 940, 560);
        awaitTrail(1, 1, 2, 2);
        assertEquals(Arrays.asList("true 1.0,1.0", "true 2.0,2.0"), clicks);

        layer.clearGoals();
        place(340, 760, 340, 760);
        place(340, 560, 340, 560);
        awaitTrail(-1, 1, -1, 2);
    }

    @Test
    public void navigationFromCodeDrivesPosesListsAndMarkPaths() throws Exception {
        GoalPoseLayer layer = new GoalPoseLayer(false);
        startView(layer);
        driveFromCode(layer);
    }
}
