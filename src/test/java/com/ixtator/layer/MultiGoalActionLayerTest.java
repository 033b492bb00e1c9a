/*
 * Runs MultiGoalActionLayer as a node of RosService against the robot from RobotTestBase. One test
 * drives a given pose list through cancel and continue, then the list saved with RobotGoalSaver.
 * The other checks that an unreachable goal is retried once under a new goal id and then skipped,
 * also after a cancel, and that the status listener hears every move_base result status.
 */
package com.ixtator.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtator.utils.RobotGoalSaver;

import actionlib_msgs.GoalStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiGoalActionLayerTest extends LayerTestBase {
    private MultiGoalActionLayer layer;

    private void start() {
        layer = new MultiGoalActionLayer(app);
        startView(layer);
    }

    @Test
    public void drivesAGivenListAfterCancelAndContinueThenTheSavedList() {
        start();
        // Continue before any list sends nothing; an initial pose placed with the click listener
        // cleared reaches the robot.
        layer.continueNavigation();
        layer.setOnMapClickListener(null);
        // Press and release at one pixel: (640, 860) is metre ((640 - 540) / 200, (960 - 860) /
        // 200) = (0.5, 0.5).
        place(640, 860, 640, 860);
        await("the initial pose", () -> robotAt(0.5, 0.5));
        layer.navToPoseList(Arrays.asList(pose(1, 1), pose(2, -1)));
        layer.cancelNavigation();
        // Cancelling the two-goal list is awaited as two PREEMPTED results before checking that
        // the robot drives nothing.
        await("the cancel", () -> results(GoalStatus.PREEMPTED) == 2);
        assertNull(robot.getDrivingGoalId());
        layer.continueNavigation();
        awaitTrail(1, 1, 2, -1);

        // navToPoseList() drives the list saved with RobotGoalSaver.
        RobotGoalSaver.savePoses(app, Arrays.asList(pose(-1, 2), pose(0, -2)));
        layer.navToPoseList();
        awaitTrail(-1, 2, 0, -2);
    }

    @Test
    public void aFailedGoalIsRetriedOnceUnderANewIdAlsoInAListStartedAfterACancelAndTheListenerHearsEachStatus() {
        List<Byte> heard = new CopyOnWriteArrayList<>();
        start();
        layer.setOnGoalStatusListener(heard::add);
        // (60, 0) is out of the robot's reach: each sending of it ends in one ABORTED.
        layer.navToPoseList(Arrays.asList(pose(1, 1), pose(60, 0)));
        await("the failures", () -> results(GoalStatus.ABORTED) == 2);
        // Lets the view's node handle the second ABORTED before the next list is given.
        sync();
        // Two distinct ids among the ABORTED results show the retry went out under a new id.
        assertEquals(2, probe.results.stream().filter(r -> r.getStatus().getStatus() == GoalStatus.ABORTED)
                .map(r -> r.getStatus().getGoalId().getId()).distinct().count());
        layer.navToPoseList(Arrays.asList(pose(1, -1)));
        awaitTrail(1, 1, 1, -1);
        // No third ABORTED: the failed goal was not sent again once the new list started.
        assertEquals(2, results(GoalStatus.ABORTED));

        layer.cancelNavigation();
        layer.navToPoseList(Arrays.asList(pose(2, 0), pose(60, 0)));
        await("the failure and its retry", () -> results(GoalStatus.ABORTED) == 4);
        sync();
        layer.navToPoseList(Arrays.asList(pose(0, 2)));
        awaitTrail(2, 0, 0, 2);
        assertEquals(4, results(GoalStatus.ABORTED));
        // The listener heard the same statuses as the probe, in the same order.
        assertEquals(statuses(), heard);
    }
}
