package com.ixtator.layer;

import static com.ixtator.layer.MultiGoalPoseLayerTest.pose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtator.RobotTestBase;
import com.ixtator.layer.MultiGoalPoseLayerTest.Recorder;
import com.ixtator.utils.RobotGoalSaver;

import actionlib_msgs.GoalStatus;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiGoalActionLayerTest extends RobotTestBase {
    private MultiGoalActionLayer layer;
    private final Recorder rec = new Recorder();

    private void start() {
        startRosService();
        layer = new MultiGoalActionLayer(app);
        rec.start(app, layer, this::addNode);
    }

    @Test
    public void drivesAGivenListAfterCancelAndContinueThenTheSavedList() {
        start();
        layer.navToPoseList(Arrays.asList(pose(1, 1), pose(2, -1)));
        layer.cancelNavigation();
        await("the cancel", () -> rec.count(GoalStatus.PREEMPTED) == 2);
        assertNull(robot.getDrivingGoalId());
        layer.continueNavigation();
        rec.awaitArrivals("1.0,1.0", "2.0,-1.0");
        await("the list's end", () -> rec.count(GoalStatus.SUCCEEDED) == 2);

        // Issue 11 item 2: navToPoseList() drives the list saved with RobotGoalSaver.
        RobotGoalSaver.savePoses(app, Arrays.asList(pose(-1, 2), pose(0, -2)));
        layer.navToPoseList();
        rec.awaitArrivals("1.0,1.0", "2.0,-1.0", "-1.0,2.0", "0.0,-2.0");
    }

    @Test
    public void aFailedGoalIsRetriedOnceButNotAfterACancel() {
        start();
        // (60, 0) is out of the robot's reach: each sending (a simple and an action goal) gets two ABORTED.
        layer.navToPoseList(Arrays.asList(pose(1, 1), pose(60, 0)));
        await("the failures", () -> rec.count(GoalStatus.ABORTED) == 4);
        layer.navToPoseList(Arrays.asList(pose(1, -1)));
        rec.awaitArrivals("1.0,1.0", "1.0,-1.0");
        assertEquals(4, rec.count(GoalStatus.ABORTED));

        await("the list's end", () -> rec.count(GoalStatus.SUCCEEDED) == 2);
        layer.cancelNavigation();
        layer.navToPoseList(Arrays.asList(pose(2, 0), pose(60, 0)));
        await("the failure", () -> rec.count(GoalStatus.ABORTED) == 6);
        layer.navToPoseList(Arrays.asList(pose(0, 2)));
        rec.awaitArrivals("1.0,1.0", "1.0,-1.0", "2.0,0.0", "0.0,2.0");
        assertEquals(6, rec.count(GoalStatus.ABORTED));
    }
}
