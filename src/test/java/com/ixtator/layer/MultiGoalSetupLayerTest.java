package com.ixtator.layer;

import static com.ixtator.layer.MultiGoalPoseLayerTest.pose;
import static com.ixtator.layer.MultiGoalPoseLayerTest.xy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtator.RobotTestBase;
import com.ixtator.layer.MultiGoalPoseLayerTest.Recorder;
import com.ixtator.utils.RobotGoalSaver;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MultiGoalSetupLayerTest extends RobotTestBase {

    @Test
    public void aRouteSetUpByTouchIsSavedWithoutDuplicatesAndNotDriven() {
        startRosService();
        MultiGoalSetupLayer layer = new MultiGoalSetupLayer(app);
        List<String> clicks = new CopyOnWriteArrayList<>();
        layer.setOnMapClickListener((goal, p) -> clicks.add(goal + " " + xy(p.getPointX(), p.getPointY())));
        Recorder rec = new Recorder().start(app, layer, this::addNode);

        // A goal before any initial pose is dropped.
        layer.setGoalPoseMode();
        rec.press(0, 2);
        layer.setInitPoseMode();
        rec.press(1, 0);
        rec.awaitArrivals("1.0,0.0");
        layer.setGoalPoseMode();
        rec.press(1, 1);
        rec.press(2, -1);
        rec.press(1, 1);
        assertEquals(Arrays.asList(pose(1, 1), pose(2, -1)), RobotGoalSaver.getPoses(app));
        assertEquals(Arrays.asList("false 1.0,0.0", "true 1.0,1.0", "true 2.0,-1.0", "true 1.0,1.0"), clicks);

        layer.clearGoalPoses();
        rec.press(-1, 2);
        assertEquals(Arrays.asList(pose(-1, 2)), RobotGoalSaver.getPoses(app));

        // The initial pose, published after the goals, reaches the robot; no goal went out before it.
        layer.setInitPoseMode();
        rec.press(0, 0);
        rec.awaitArrivals("1.0,0.0", "0.0,0.0");
        assertEquals(0, rec.simpleGoals.size());
        assertNull(robot.getDrivingGoalId());
    }
}
