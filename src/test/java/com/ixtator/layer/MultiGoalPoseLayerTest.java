package com.ixtator.layer;

import static org.junit.Assert.assertEquals;

import actionlib_msgs.GoalStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pixel (x, y) is metre ((x - 540) / 200, (960 - y) / 200). */
@RunWith(RobolectricTestRunner.class)
public class MultiGoalPoseLayerTest extends LayerTestBase {
    private final MultiGoalPoseLayer layer = new MultiGoalPoseLayer();

    private void start() {
        layer.setOnMapClickListener(clickRecorder);
        startView(layer);
    }

    @Test
    public void tappedGoalsAreDrivenInTurnAndAClearedRouteStartsAfresh() {
        start();
        checkInitialPose();
        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        place(940, 1160, 940, 1160);
        place(340, 560, 340, 560);
        awaitTrail(1, 1, 2, -1, -1, 2);
        assertEquals(Arrays.asList("true 1.0,1.0", "true 2.0,-1.0", "true -1.0,2.0"), clicks);

        // Goals cleared while the robot drives: the driven goal's own result does not let the second
        // new goal be sent over the first. The last goal, still queued, is cleared.
        place(740, 760, 740, 760);
        sync();
        layer.clearMarkerPoses();
        awaitTrail(1, 1);
        place(540, 760, 540, 760);
        place(540, 1160, 540, 1160);
        place(940, 560, 940, 560);
        layer.clearLastMarkerPose();
        awaitTrail(0, 1, 0, -1);
        // A goal tapped after the end of the route is driven at once.
        place(140, 1360, 140, 1360);
        awaitTrail(-2, -2);
    }

    @Test
    public void cancelContinueAndAFailedGoalRetriedOnceThenSkippedButNotWhileCancelled() {
        List<Byte> heard = new CopyOnWriteArrayList<>();
        layer.setOnGoalStatusListener(heard::add);
        start();
        // Continue before any goal sends nothing.
        layer.continueNavigation();
        layer.setInitPose(pose(0, 0));
        layer.setGoalPoseMode();
        place(740, 760, 740, 760);
        layer.cancelNavigation();
        // (60, 0) and (-60, 0) are out of the robot's reach: each sending of them ends in one ABORTED.
        place(12540, 960, 12540, 960);
        place(740, 1160, 740, 1160);
        place(-11460, 960, -11460, 960);
        await("the cancel", () -> results(GoalStatus.PREEMPTED) == 2);
        layer.continueNavigation();
        awaitTrail(1, 1, 1, -1);
        await("the failures", () -> results(GoalStatus.ABORTED) == 4);
        sync();
        // The route's last goal failed twice: a goal tapped then is driven.
        place(640, 660, 640, 660);
        awaitTrail(0.5, 1.5);
        assertEquals(4, results(GoalStatus.ABORTED));

        // While cancelled a failure sends nothing, not even a retry.
        layer.cancelNavigation();
        place(12540, 960, 12540, 960);
        await("the failure", () -> results(GoalStatus.ABORTED) == 5);
        layer.clearMarkerPoses();
        place(940, 960, 940, 960);
        awaitTrail(2, 0);
        assertEquals(5, results(GoalStatus.ABORTED));
        // The layer's own synthetic result may reach the two subscribers in another order.
        await("the listener to hear every status", () -> heard.stream().sorted().collect(Collectors.toList())
                .equals(statuses().stream().sorted().collect(Collectors.toList())));
    }
}
