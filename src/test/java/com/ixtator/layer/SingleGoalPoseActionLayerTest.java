package com.ixtator.layer;

import static com.ixtator.layer.MultiGoalPoseLayerTest.pose;
import static com.ixtator.layer.MultiGoalPoseLayerTest.xy;
import static org.junit.Assert.assertEquals;

import com.ixtator.RobotTestBase;
import com.ixtator.layer.MultiGoalPoseLayerTest.Recorder;
import com.ixtator.utils.RobotGoalSaver;

import actionlib_msgs.GoalStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleGoalPoseActionLayerTest extends RobotTestBase {
    private SingleGoalPoseActionLayer layer;
    private final Recorder rec = new Recorder();

    private void start() {
        startRosService();
        layer = new SingleGoalPoseActionLayer(app);
        rec.start(app, layer, this::addNode);
    }

    @Test
    public void theSavedPoseThenATouchedGoalIsDriven() {
        List<String> clicks = new CopyOnWriteArrayList<>();
        List<Byte> statuses = new CopyOnWriteArrayList<>();
        start();
        layer.setOnMapClickListener((goal, p) -> clicks.add(goal + " " + xy(p.getPointX(), p.getPointY())));
        layer.setOnGoalStatusListener(statuses::add);
        // Issue 11 item 3: navToGoalPose() drives the pose saved with RobotGoalSaver.
        RobotGoalSaver.savePose(app, pose(2, -1));
        layer.navToGoalPose();
        rec.awaitArrivals("2.0,-1.0");

        rec.press(1, 0);
        layer.setGoalPoseMode();
        rec.press(1, 1);
        rec.awaitArrivals("2.0,-1.0", "1.0,0.0", "1.0,1.0");
        assertEquals(Arrays.asList("false 1.0,0.0", "true 1.0,1.0"), clicks);
        assertEquals(Arrays.asList("2.0,-1.0", "1.0,1.0"), rec.simpleGoals);
        await("two goals reached", () -> rec.count(GoalStatus.SUCCEEDED) == 2);
        assertEquals(rec.results, statuses);
    }

    @Test
    public void continueAfterAnInitialPoseResendsTheLastGoal() {
        start();
        layer.navToGoalPose(pose(1, 1));
        layer.cancelNavigation();
        await("the cancel", () -> rec.count(GoalStatus.PREEMPTED) == 2);
        // Issue 11 item 6: neither a touched initial pose nor setInitRobotPose replaces the goal.
        rec.press(-1, 0);
        layer.continueNavigation();
        rec.awaitArrivals("-1.0,0.0", "1.0,1.0");
        layer.setInitRobotPose(pose(0, -1));
        layer.continueNavigation();
        rec.awaitArrivals("-1.0,0.0", "1.0,1.0", "0.0,-1.0", "1.0,1.0");
        assertEquals(Arrays.asList("1.0,1.0", "1.0,1.0", "1.0,1.0"), rec.simpleGoals);
    }
}
