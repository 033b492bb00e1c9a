package com.ixtator.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import actionlib_msgs.GoalStatus;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixtator.RobotTestBase;
import com.ixtator.bean.FullRobotPose;
import com.ixtator.bean.MarkPath;
import com.ixtator.bean.MarkPose;
import com.ixtator.bean.RobotPose;
import com.ixtator.listener.OnMapClickListener;
import com.ixtator.shape.MapView;

import geometry_msgs.Pose;
import geometry_msgs.PoseStamped;
import geometry_msgs.PoseWithCovarianceStamped;
import geometry_msgs.TransformStamped;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import move_base_msgs.MoveBaseActionGoal;
import move_base_msgs.MoveBaseActionResult;

import org.ros.android.view.visualization.layer.Layer;
import org.ros.internal.message.MessageFactory;
import org.ros.message.Time;
import org.ros.namespace.GraphName;
import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.rosjava_geometry.Vector3;

import tf.tfMessage;

/**
 * The map view (1080 x 1920 pixels) with its layers as a node of RosService, touches on it, and a
 * probe node of the test's own that follows the robot's arrivals.
 */
public abstract class LayerTestBase extends RobotTestBase {
    protected MapView view;
    protected final Probe probe = new Probe();
    /** What the map click listener heard, as "goal x,y" (goal false for an initial pose). */
    protected final List<String> clicks = new CopyOnWriteArrayList<>();
    protected final OnMapClickListener clickRecorder =
            (goal, pose) -> clicks.add(goal + " " + xy(pose.getPointX(), pose.getPointY()));
    /** Times of the last event and of its gesture's ACTION_DOWN. */
    protected long time;
    protected long downTime;
    private int syncs;

    /**
     * Robot poses (x, y rounded to cm) at each goal the robot reached, the simple goals (as x, y and
     * as they came) and every move_base result.
     */
    protected static class Probe extends AbstractNodeMain {
        final List<String> trail = new CopyOnWriteArrayList<>();
        final List<String> simpleGoals = new CopyOnWriteArrayList<>();
        final List<PoseStamped> simpleGoalMessages = new CopyOnWriteArrayList<>();
        final List<MoveBaseActionResult> results = new CopyOnWriteArrayList<>();
        volatile ConnectedNode node;
        private volatile String last;

        @Override
        public GraphName getDefaultNodeName() {
            return GraphName.of("ixtator/probe");
        }

        @Override
        public void onStart(ConnectedNode connectedNode) {
            node = connectedNode;
            connectedNode.<PoseWithCovarianceStamped>newSubscriber("amcl_pose", PoseWithCovarianceStamped._TYPE)
                    .addMessageListener(m -> last = xy(m.getPose().getPose().getPosition().getX(),
                            m.getPose().getPose().getPosition().getY()));
            connectedNode.<PoseStamped>newSubscriber("move_base_simple/goal", PoseStamped._TYPE)
                    .addMessageListener(m -> {
                        simpleGoals.add(xy(m.getPose().getPosition().getX(), m.getPose().getPosition().getY()));
                        simpleGoalMessages.add(m);
                    });
            connectedNode.<MoveBaseActionResult>newSubscriber("move_base/result", MoveBaseActionResult._TYPE)
                    .addMessageListener(r -> {
                        results.add(r);
                        if (r.getStatus().getStatus() == GoalStatus.SUCCEEDED && !r.getStatus().getGoalId().getId().isEmpty()) {
                            trail.add(last);
                        }
                    });
        }

        /** Publishes message on topic from a publisher made now. */
        public <T> void publish(String topic, String type, T message) {
            node.<T>newPublisher(topic, type).publish(message);
        }
    }

    protected static String xy(double x, double y) {
        return Math.round(x * 100) / 100.0 + "," + Math.round(y * 100) / 100.0;
    }

    /** Starts RosService, the probe and the view with these layers. */
    protected void startView(Layer... layers) {
        MapView mapView = new MapView(app);
        mapView.onCreate(Arrays.asList(layers));
        startView(mapView);
    }

    protected void startView(MapView mapView) {
        startRosService();
        addNode(probe);
        view = mapView;
        view.layout(0, 0, 1080, 1920);
        addNode(view);
        await("the view's posts", () -> true);
        time = SystemClock.uptimeMillis();
    }

    /** The statuses of the move_base results so far, in the order the probe got them. */
    protected List<Byte> statuses() {
        return probe.results.stream().map(r -> r.getStatus().getStatus()).collect(Collectors.toList());
    }

    /** The frame id of each simple goal so far, or "unstamped" for one with a zero stamp. */
    protected List<String> stampedGoalFrames() {
        return probe.simpleGoalMessages.stream().map(m -> m.getHeader().getStamp().equals(new Time())
                ? "unstamped" : m.getHeader().getFrameId()).collect(Collectors.toList());
    }

    /** The number of move_base results with status so far. */
    protected long results(byte status) {
        return statuses().stream().filter(s -> s == status).count();
    }

    /** Whether the robot stands at (x, y), to the cm. */
    protected boolean robotAt(double x, double y) {
        Pose pose = robot.getPose();
        return xy(pose.getPosition().getX(), pose.getPosition().getY()).equals(xy(x, y));
    }

    /** A one-finger event dt ms after the last one. */
    protected void touch(int action, long dt, float x, float y) {
        time += dt;
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = time;
        }
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** A press held 200 ms at (x, y) places a pose; a tap at (toX, toY) releases it. */
    protected void place(int x, int y, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, 500, x, y);
        touch(MotionEvent.ACTION_UP, 200, x, y);
        touch(MotionEvent.ACTION_DOWN, 100, toX, toY);
        touch(MotionEvent.ACTION_UP, 50, toX, toY);
    }

    /** Waits until the robot has reached the goals (x, y pairs) in this order, then for the view's node. */
    protected void awaitTrail(double... xys) {
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < xys.length; i += 2) {
            expected.add(xy(xys[i], xys[i + 1]));
        }
        await("arrivals at " + expected, () -> probe.trail.size() >= expected.size()
                || probe.trail.contains(expected.get(expected.size() - 1)));
        assertEquals(expected, new ArrayList<>(probe.trail));
        probe.trail.clear();
        sync();
    }

    /**
     * Waits until the view's node has handled every message published so far (it gets them in
     * publish order): a /tf frame of the probe's reaches the view's tree.
     */
    protected void sync() {
        String frame = "sync" + (++syncs);
        tfMessage tf = MessageFactory.newMessage(tfMessage._TYPE);
        TransformStamped transform = MessageFactory.newMessage(TransformStamped._TYPE);
        transform.getHeader().setFrameId("map");
        transform.setChildFrameId(frame);
        transform.getTransform().getRotation().setW(1);
        tf.getTransforms().add(transform);
        probe.publish("/tf", tfMessage._TYPE, tf);
        await("the view's node", () -> view.getFrameTransformTree().transform(GraphName.of(frame), GraphName.of("map")) != null);
    }

    /**
     * A long press at (640, 860) and a release at (740, 660) put the robot at the press's point,
     * heading towards the release; clickRecorder got that pose.
     */
    protected void checkInitialPose() {
        Vector3 press = view.getCamera().toCameraFrame(640, 860);
        Vector3 release = view.getCamera().toCameraFrame(740, 660);
        place(640, 860, 740, 660);
        await("the initial pose on the robot", () -> robotAt(press.getX(), press.getY()));
        Pose pose = robot.getPose();
        assertEquals(Math.atan2(release.getY() - press.getY(), release.getX() - press.getX()),
                2 * Math.atan2(pose.getOrientation().getZ(), pose.getOrientation().getW()), 1e-6);
        assertEquals(Arrays.asList("false " + xy(press.getX(), press.getY())), clicks);
        clicks.clear();
    }

    protected static RobotPose pose(double x, double y) {
        return new RobotPose(x, y, 0, 0, 0, 0, 1);
    }

    protected static MarkPose mark(double x, double y) {
        MarkPose mark = new MarkPose();
        mark.setRobotPose(pose(x, y));
        return mark;
    }

    protected static MarkPath path(MarkPose... marks) {
        MarkPath path = new MarkPath();
        path.setMarkPoses(Arrays.asList(marks));
        return path;
    }

    /**
     * The navigation from code that GoalPoseLayer and GoalPathLayer share (same method names): one
     * pose, a full pose, a mark pose, a list of three (all driven in turn), a mark path with an
     * unreachable pose, and a list cancelled on its first goal and continued, then a list started
     * after a cancel instead of continued, whose failed goal is retried and skipped. Every goal goes
     * out in the "/map" frame.
     */
    protected void driveFromCode(Object layer) throws Exception {
        // Continue before any goal sends nothing.
        call(layer, "continueNavToGoalPoses");
        call(layer, "navToGoalPose", pose(1, 1));
        awaitTrail(1, 1);
        call(layer, "navToFullGoalPose", new FullRobotPose(2, 1, 0, 0, 0, 0, 1, 0));
        awaitTrail(2, 1);
        call(layer, "navToMarkPose", mark(2, 2));
        awaitTrail(2, 2);
        call(layer, "navToGoalPoses", Arrays.asList(pose(1, 2), pose(3, 1), pose(-1, -2)));
        awaitTrail(1, 2, 3, 1, -1, -2);
        // A goal outside the robot's reach fails, is tried again, then skipped for the next one.
        call(layer, "navAsMarkPath", path(mark(-1.5, -1), mark(-80, 0), mark(0, -1.5), mark(1, -1.5)));
        awaitTrail(-1.5, -1, 0, -1.5, 1, -1.5);

        call(layer, "navToGoalPoses", Arrays.asList(pose(4, 4), pose(5, 5)));
        String id = ((MoveBaseActionGoal) call(layer, "getCurrentActionGoal")).getGoalId().getId();
        call(layer, "cancelNavToGoalPoses");
        await("the cancel", () -> probe.results.stream().anyMatch(
                r -> r.getStatus().getGoalId().getId().equals(id) && r.getStatus().getStatus() == GoalStatus.PREEMPTED));
        assertNull(robot.getDrivingGoalId());
        assertTrue(probe.trail.isEmpty());
        call(layer, "continueNavToGoalPoses");
        awaitTrail(4, 4, 5, 5);

        call(layer, "cancelNavToGoalPoses");
        call(layer, "navToGoalPoses", Arrays.asList(pose(60, 0), pose(1, 1)));
        awaitTrail(1, 1);
        assertEquals(Collections.singleton("/map"), probe.simpleGoalMessages.stream()
                .map(m -> m.getHeader().getFrameId()).collect(Collectors.toSet()));
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || method.getParameterTypes()[0].isInstance(args[0]))) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A GL10 that records each call as its name followed by its arguments. */
    protected static GL10 recordingGl(List<Object[]> calls) {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    List<Object> call = new ArrayList<>();
                    call.add(method.getName());
                    if (args != null) {
                        call.addAll(Arrays.asList(args));
                    }
                    calls.add(call.toArray());
                    return null;
                });
    }

    /** The recorded calls named name, as strings like "glDrawArrays 0 0 1". */
    protected static List<String> named(List<Object[]> calls, String name) {
        List<String> result = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                StringBuilder text = new StringBuilder(name);
                for (int i = 1; i < call.length; i++) {
                    text.append(' ').append(call[i]);
                }
                result.add(text.toString());
            }
        }
        return result;
    }
}
