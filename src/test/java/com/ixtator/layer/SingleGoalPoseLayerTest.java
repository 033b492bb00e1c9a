package com.ixtator.layer;

import static com.ixtator.layer.MultiGoalPoseLayerTest.pose;
import static com.ixtator.layer.MultiGoalPoseLayerTest.xy;
import static org.junit.Assert.assertEquals;

import com.ixtator.RobotTestBase;
import com.ixtator.layer.MultiGoalPoseLayerTest.Recorder;

import actionlib_msgs.GoalStatus;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleGoalPoseLayerTest extends RobotTestBase {
    private final SingleGoalPoseLayer layer = new SingleGoalPoseLayer();
    private final Recorder rec = new Recorder();

    @Test
    public void oneGoalByTouchThenOneFromCode() {
        startRosService();
        List<String> clicks = new CopyOnWriteArrayList<>();
        List<Byte> statuses = new CopyOnWriteArrayList<>();
        layer.setOnMapClickListener((goal, p) -> clicks.add(goal + " " + xy(p.getPointX(), p.getPointY())));
        layer.setOnGoalStatusListener(statuses::add);
        rec.start(app, layer, this::addNode);

        // A goal before any initial pose is dropped.
        layer.setGoalPoseMode();
        rec.press(0, 2);
        layer.setInitPoseMode();
        rec.press(1, 0);
        layer.setGoalPoseMode();
        rec.press(1, 1);
        rec.awaitArrivals("1.0,0.0", "1.0,1.0");
        layer.navToGoalPose(pose(2, -1));
        rec.awaitArrivals("1.0,0.0", "1.0,1.0", "2.0,-1.0");
        assertEquals(Arrays.asList("1.0,1.0", "2.0,-1.0"), rec.simpleGoals);
        assertEquals(Arrays.asList("false 1.0,0.0", "true 1.0,1.0"), clicks);
        await("two goals reached", () -> rec.count(GoalStatus.SUCCEEDED) == 2);
        assertEquals(rec.results, statuses);
    }

    @Test
    public void continueAfterSetInitRobotPoseResendsTheGoal() {
        startRosService();
        rec.start(app, layer, this::addNode);
        // Without a goal, cancel and continue send nothing.
        layer.cancelNavigation();
        layer.continueNavigation();

        layer.navToGoalPose(pose(1, 1));
        layer.cancelNavigation();
        await("the cancel", () -> rec.count(GoalStatus.PREEMPTED) == 2);
        // Issue 11 item 6: the initial pose does not replace the goal that continueNavigation sends.
        layer.setInitRobotPose(pose(-1, -1));
        layer.continueNavigation();
        rec.awaitArrivals("-1.0,-1.0", "1.0,1.0");
        assertEquals(Arrays.asList("1.0,1.0", "1.0,1.0"), rec.simpleGoals);
    }
}
