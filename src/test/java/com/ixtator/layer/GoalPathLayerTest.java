package com.ixtator.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoalPathLayerTest extends LayerTestBase {

    private int markersDrawn(GoalPathLayer layer) {
        List<Object[]> calls = new ArrayList<>();
        layer.draw(view, recordingGl(calls));
        return named(calls, "glDrawArrays").size();
    }

    /** Touches, and setMarkPoses/setMarkPath that only show the route. */
    @Test
    public void touchesSetTheInitialPoseAndMarkPosesAreOnlyShown() {
        GoalPathLayer layer = new GoalPathLayer();
        layer.setOnMapClickListener(clickRecorder);
        startView(layer);
        checkInitialPose();

        layer.setGoalPoseMode();
        // Clearing the last goal while there is none, then the goal tapped next.
        layer.clearLastMarkerGoal();
        place(740, 760, 740, 760);
        assertEquals(Arrays.asList("true 1.0,1.0"), clicks);
        assertEquals(1, markersDrawn(layer));
        layer.clearLastMarkerGoal();
        assertEquals(0, markersDrawn(layer));

        layer.setMarkPoses(Arrays.asList(mark(1, 2), mark(2, 2), mark(3, 2)));
        assertEquals(3, markersDrawn(layer));
        layer.setMarkPath(path(mark(1, 3), mark(2, 3)));
        assertEquals(2, markersDrawn(layer));

        // The robot gets the initial pose after any goal sent before it; it drives none.
        layer.setInitRobotPose(pose(-2, 3));
        await("the set initial pose", () -> robotAt(-2, 3));
        assertNull(robot.getDrivingGoalId());

        // A route cleared while its goal fails goes on with the goal tapped since (the click listener
        // cleared).
        layer.setOnMapClickListener(null);
        layer.navToGoalPoses(Arrays.asList(pose(60, 0)));
        layer.clearAllMarkerGoals();
        place(740, 760, 740, 760);
        awaitTrail(1, 1);
        // A goal tapped after a mark pose is cleared again.
        layer.clearAllMarkerGoals();
        layer.navToMarkPose(mark(2, 2));
        place(940, 560, 940, 560);
        layer.clearLastMarkerGoal();
        awaitTrail(2, 2);
    }

    @Test
    public void navigationFromCodeDrivesPosesListsAndMarkPaths() throws Exception {
        GoalPathLayer layer = new GoalPathLayer();
        startView(layer);
        driveFromCode(layer);
    }
}
