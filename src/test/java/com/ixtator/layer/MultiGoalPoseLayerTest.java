package com.ixtator.layer;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixtator.RobotTestBase;
import com.ixtator.bean.RobotPose;
import com.ixtator.shape.MapView;

import actionlib_msgs.GoalStatus;
import geometry_msgs.Pose;
import geometry_msgs.PoseStamped;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import move_base_msgs.MoveBaseActionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ros.android.view.visualization.Camera;
import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.layer.DefaultLayer;
import org.ros.android.view.visualization.layer.Layer;
import org.ros.node.ConnectedNode;
import org.ros.node.NodeMain;

@RunWith(RobolectricTestRunner.class)
public class MultiGoalPoseLayerTest extends RobotTestBase {

    /**
     * A layer above the tested one, on the same map view node: it records as "x,y" the robot's
     * arrivals (robot_pose) and the simple goals, and the results' statuses. It subscribes after
     * the tested layer, so it sees a result only once that layer has handled it.
     */
    static class Recorder extends DefaultLayer {
        final List<String> arrivals = new CopyOnWriteArrayList<>();
        final List<String> simpleGoals = new CopyOnWriteArrayList<>();
        final List<Byte> results = new CopyOnWriteArrayList<>();
        MapView view;

        /** Starts a 1080 x 1920 map view holding layer and this recorder as a node (addNode waits for onStart). */
        Recorder start(Context app, Layer layer, Consumer<NodeMain> addNode) {
            view = new MapView(app);
            view.layout(0, 0, 1080, 1920);
            view.onCreate(Arrays.asList(layer, this));
            addNode.accept(view);
            return this;
        }

        @Override
        public void onStart(VisualizationView view, ConnectedNode node) {
            node.<Pose>newSubscriber("robot_pose", Pose._TYPE).addMessageListener(p -> arrivals.add(xy(p)));
            node.<PoseStamped>newSubscriber("move_base_simple/goal", PoseStamped._TYPE)
                    .addMessageListener(p -> simpleGoals.add(xy(p.getPose())));
            node.<MoveBaseActionResult>newSubscriber("move_base/result", MoveBaseActionResult._TYPE)
                    .addMessageListener(r -> results.add(r.getStatus().getStatus()));
        }

        long count(byte status) {
            return results.stream().filter(s -> s == status).count();
        }

        /** A long press at map point (x, y) m, which places the arrow, then the release that commits it. */
        void press(double x, double y) {
            float px = (float) (540 + Camera.DEFAULT_ZOOM * x);
            float py = (float) (960 - Camera.DEFAULT_ZOOM * y);
            long t = SystemClock.uptimeMillis();
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
            view.onTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, px, py, 0));
            view.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, px, py, 0));
        }

        /** Waits until the robot has arrived as often as expected lists, then checks the arrivals. */
        void awaitArrivals(String... expected) {
            await("arrivals " + Arrays.toString(expected), () -> arrivals.size() >= expected.length);
            assertEquals(Arrays.asList(expected), arrivals);
        }
    }

    static String xy(Pose p) {
        return xy(p.getPosition().getX(), p.getPosition().getY());
    }

    static String xy(double x, double y) {
        return String.format(Locale.ROOT, "%.1f,%.1f", x, y);
    }

    static RobotPose pose(double x, double y) {
        return new RobotPose(x, y, 0, 0, 0, 0, 1);
    }

    private final MultiGoalPoseLayer layer = new MultiGoalPoseLayer();
    private final List<String> clicks = new CopyOnWriteArrayList<>();
    private final Recorder rec = new Recorder();

    private void start() {
        startRosService();
        layer.setOnMapClickListener((goal, p) -> clicks.add(goal + " " + xy(p.getPointX(), p.getPointY())));
        rec.start(app, layer, this::addNode);
    }

    @Test
    public void tappedGoalsAreDrivenInTurnAndAClearedRouteStartsAfresh() {
        start();
        rec.press(1, 0);
        layer.setGoalPoseMode();
        rec.press(1, 1);
        rec.press(2, -1);
        rec.press(-1, 2);
        rec.awaitArrivals("1.0,0.0", "1.0,1.0", "2.0,-1.0", "-1.0,2.0");
        assertEquals(Arrays.asList("false 1.0,0.0", "true 1.0,1.0", "true 2.0,-1.0", "true -1.0,2.0"), clicks);
        await("the route's end", () -> rec.count(GoalStatus.SUCCEEDED) == 3);

        // Issue 11 item 5: the finished route leaves no synthetic result that would send the
        // second new goal over the first. The last goal, still queued, is cleared.
        layer.clearMarkerPoses();
        rec.press(0, 1);
        rec.press(0, -1);
        rec.press(2, 2);
        layer.clearLastMarkerPose();
        await("the route's end", () -> rec.count(GoalStatus.SUCCEEDED) == 5);
        // A goal tapped after the end of the route is driven at once.
        rec.press(-2, -2);
        rec.awaitArrivals("1.0,0.0", "1.0,1.0", "2.0,-1.0", "-1.0,2.0", "0.0,1.0", "0.0,-1.0", "-2.0,-2.0");
    }

    @Test
    public void cancelContinueAndAFailedGoalRetriedOnceThenSkippedButNotWhileCancelled() {
        List<Byte> statuses = new CopyOnWriteArrayList<>();
        layer.setOnGoalStatusListener(statuses::add);
        start();
        layer.setInitPose(pose(0, 0));
        layer.setGoalPoseMode();
        rec.press(1, 1);
        layer.cancelNavigation();
        // (60, 0) is out of the robot's reach: each sending (a simple and an action goal) gets two ABORTED.
        rec.press(60, 0);
        rec.press(1, -1);
        await("the cancel", () -> rec.count(GoalStatus.PREEMPTED) == 2);
        layer.continueNavigation();
        rec.awaitArrivals("0.0,0.0", "1.0,1.0", "1.0,-1.0");
        assertEquals(4, rec.count(GoalStatus.ABORTED));

        // While cancelled a failure sends nothing, not even a retry.
        await("the route's end", () -> rec.count(GoalStatus.SUCCEEDED) == 2);
        layer.cancelNavigation();
        rec.press(60, 0);
        await("the failure", () -> rec.count(GoalStatus.ABORTED) == 6);
        layer.clearMarkerPoses();
        rec.press(2, 0);
        rec.awaitArrivals("0.0,0.0", "1.0,1.0", "1.0,-1.0", "2.0,0.0");
        assertEquals(6, rec.count(GoalStatus.ABORTED));
        // The layer's own synthetic result may reach the two subscribers in another order.
        await("the listener to hear every status", () -> statuses.stream().sorted().collect(Collectors.toList())
                .equals(rec.results.stream().sorted().collect(Collectors.toList())));
    }
}
