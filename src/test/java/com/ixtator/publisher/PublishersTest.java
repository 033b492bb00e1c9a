/*
 * Drives the app's publishers on the same ROS master as the robot node and a probe node. It covers
 * velocity on two topics, single goals with success, cancel and continue, dispatch of status codes
 * to an OnGoalPoseListener, saved goal sequences, and the retry rules of MultiGoalPosePublisher.
 * MoveBaseProbe records what is sent on move_base/goal and move_base/cancel and can publish
 * results, so a test can play move_base's side. GoalListener records what a publisher reports.
 * Each test starts the ROS service before adding nodes, then acts and waits with await, because
 * every effect arrives asynchronously.
 */
package com.ixtator.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import actionlib_msgs.GoalID;
import actionlib_msgs.GoalStatus;

import com.google.gson.Gson;
import com.ixtator.RobotTestBase;
import com.ixtator.bean.GoalPoseStamped;
import com.ixtator.bean.GoalRobotPose;
import com.ixtator.bean.RobotPose;
import com.ixtator.listener.OnGoalPoseListener;
import com.ixtator.utils.PathgoSaver;

import geometry_msgs.PoseStamped;
import geometry_msgs.Twist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import move_base_msgs.MoveBaseActionGoal;
import move_base_msgs.MoveBaseActionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ros.internal.message.MessageFactory;
import org.ros.namespace.GraphName;
import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.node.topic.Publisher;

/** Teleoperation, one goal, a goal sequence and cancel, against the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublishersTest extends RobotTestBase {
    /**
     * The publisher sends a simple goal and then an action goal; driven ids that begin with this
     * prefix belong to the action goal, so a wait on them is not satisfied by the simple goal.
     */
    private static final String OWN_ID = "move_base/move_base_client_android";

    /** Sees move_base/goal, move_base/cancel and move_base/result; can play move_base's result. */
    static class MoveBaseProbe extends AbstractNodeMain {
        /**
         * Subscriber callbacks add from ROS threads while the test thread reads sizes in await, so
         * both lists are synchronized.
         */
        final List<MoveBaseActionGoal> goals = Collections.synchronizedList(new ArrayList<>());
        final List<String> cancels = Collections.synchronizedList(new ArrayList<>());
        private Publisher<MoveBaseActionResult> results;

        @Override
        public GraphName getDefaultNodeName() {
            return GraphName.of("ixtator/test_move_base_probe");
        }

        @Override
        public void onStart(ConnectedNode node) {
            // Every message on move_base/goal is kept in arrival order, so index i in goal(i)
            // counts each send, retries included.
            node.<MoveBaseActionGoal>newSubscriber("move_base/goal", MoveBaseActionGoal._TYPE)
                    .addMessageListener(goals::add);
            node.<GoalID>newSubscriber("move_base/cancel", GoalID._TYPE)
                    .addMessageListener(id -> cancels.add(id.getId()));
            // The results publisher exists only after onStart has run; before that, result() would
            // fail on a null field.
            results = node.newPublisher("move_base/result", MoveBaseActionResult._TYPE);
        }

        /**
         * Only the status byte is set; the result's goal id is left unset.
         */
        void result(int status) {
            MoveBaseActionResult result = results.newMessage();
            result.getStatus().setStatus((byte) status);
            results.publish(result);
        }

        MoveBaseActionGoal goal(int i) {
            return goals.get(i);
        }

        double x(int i) {
            return goal(i).getGoal().getTargetPose().getPose().getPosition().getX();
        }

        String id(int i) {
            return goal(i).getGoalId().getId();
        }
    }

    /** Counts successes and keeps failure codes. */
    static class GoalListener implements OnGoalPoseListener {
        /**
         * Callbacks come on ROS threads, hence the atomic counter and the synchronized list.
         */
        final AtomicInteger successes = new AtomicInteger();
        final List<Byte> failures = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onSuccess() {
            successes.incrementAndGet();
        }

        @Override
        public void onFailure(byte result) {
            failures.add(result);
        }
    }

    /**
     * Poses are in the map frame with w = 1, the identity orientation.
     */
    private static PoseStamped pose(double x, double y) {
        PoseStamped pose = MessageFactory.newMessage(PoseStamped._TYPE);
        pose.getHeader().setFrameId("map");
        pose.getPose().getPosition().setX(x);
        pose.getPose().getPosition().setY(y);
        pose.getPose().getOrientation().setW(1);
        return pose;
    }

    private double robotX() {
        return robot.getPose().getPosition().getX();
    }

    private GoalPosePublisher goalPublisher(GoalListener listener) {
        GoalPosePublisher publisher = new GoalPosePublisher();
        publisher.registerCallback(listener);
        addNode(publisher);
        return publisher;
    }

    private void awaitOwnGoalDriven() {
        // String.valueOf turns a null id into "null", so startsWith does not throw while the robot
        // drives nothing.
        await("the action goal driven", () -> String.valueOf(robot.getDrivingGoalId()).startsWith(OWN_ID));
    }

    /** Inputs scaled by 0.2 m/s and 0.5 rad/s, lateral and angular signs flipped; topic by flag. */
    @Test
    public void velocityReachesTheRobotScaledOnEitherTopic() {
        startRosService();
        // false selects cmd_vel and true selects smoother_cmd_vel, as the topic assertions below
        // check.
        DashgoPublisher dashgo = new DashgoPublisher(false);
        addNode(dashgo);
        // (0.5, 0, 0.5) becomes linear x = 0.5 × 0.2 = 0.1 and angular z = -(0.5 × 0.5) = -0.25.
        dashgo.publishVelocity(0.5, 0, 0.5);
        await("cmd_vel", () -> robot.getLastTwist() != null && robot.getLastTwist().getLinear().getX() != 0);
        Twist twist = robot.getLastTwist();
        assertEquals("cmd_vel", robot.getLastTwistTopic());
        assertEquals(0.1, twist.getLinear().getX(), 1e-9);
        assertEquals(-0.25, twist.getAngular().getZ(), 1e-9);
        // The first node is shut down so that its twists cannot be the last one seen in the
        // smoother check.
        rosService.shutdownRosNode(dashgo);

        DashgoPublisher smoother = new DashgoPublisher(true);
        addNode(smoother);
        // (-1, 0.3, -1) becomes x = -0.2, y = -(0.3 × 0.2) = -0.06 and z = -(-1 × 0.5) = 0.5.
        smoother.publishVelocity(-1, 0.3, -1);
        // The earlier twist had x = 0.1, so a negative x shows that the new twist has arrived.
        await("smoother_cmd_vel", () -> robot.getLastTwist().getLinear().getX() < 0);
        twist = robot.getLastTwist();
        assertEquals("smoother_cmd_vel", robot.getLastTwistTopic());
        assertEquals(-0.2, twist.getLinear().getX(), 1e-9);
        assertEquals(-0.06, twist.getLinear().getY(), 1e-9);
        assertEquals(0.5, twist.getAngular().getZ(), 1e-9);
    }

    /** A goal is reached; cancel pre-empts the next one, continue re-sends and reaches it. */
    @Test
    public void goalIsReachedCancelledAndContinued() {
        startRosService();
        GoalListener listener = new GoalListener();
        GoalPosePublisher publisher = goalPublisher(listener);

        // Continue before any goal sends nothing.
        publisher.continueNavigation();
        publisher.sendPose(pose(2, 1));
        await("success", () -> listener.successes.get() == 1);
        assertEquals(2, robotX(), 1e-9);
        assertEquals(1, robot.getPose().getPosition().getY(), 1e-9);

        publisher.sendPose(pose(-3, 0));
        // Cancelling only after the action goal is being driven makes the cancel hit that goal,
        // not the simple goal before it.
        awaitOwnGoalDriven();
        publisher.cancelNavigation();
        await("pre-emption", () -> robot.getDrivingGoalId() == null);
        assertEquals(2, robotX(), 1e-9);

        // continueNavigation re-sends the cancelled (-3, 0) goal, which is then reached.
        publisher.continueNavigation();
        await("second success", () -> listener.successes.get() == 2);
        assertEquals(-3, robotX(), 1e-9);
        // The PREEMPTED results (simple goals and the cancel) came before and were ignored.
        assertEquals(Collections.emptyList(), listener.failures);
    }

    /** Failure codes go to onFailure with the code, SUCCEEDED to onSuccess, 2 and 8 nowhere. */
    @Test
    public void goalStatusCodesReachTheListener() {
        startRosService();
        MoveBaseProbe probe = new MoveBaseProbe();
        addNode(probe);
        GoalListener listener = new GoalListener();
        GoalPosePublisher publisher = goalPublisher(listener);

        // The action goal pre-empts the simple goal, then ends ABORTED: (60, 0) is out of reach.
        publisher.sendPose(pose(60, 0));
        await("ABORTED for the action goal", () -> listener.failures.size() == 1);
        assertEquals(Arrays.asList(GoalStatus.ABORTED), listener.failures);

        // Publishes statuses 0 to 9. SUCCEEDED (3) adds the one success, while PREEMPTED (2) and
        // RECALLED (8) are dropped. The other seven follow the first ABORTED, giving 1 + 7 = 8
        // failures.
        for (int status = GoalStatus.PENDING; status <= GoalStatus.LOST; status++) {
            probe.result(status);
        }
        await("all statuses", () -> listener.failures.size() == 8);
        assertEquals(Arrays.asList(GoalStatus.ABORTED, GoalStatus.PENDING, GoalStatus.ACTIVE, GoalStatus.ABORTED,
                GoalStatus.REJECTED, GoalStatus.PREEMPTING, GoalStatus.RECALLING, GoalStatus.LOST), listener.failures);
        assertEquals(1, listener.successes.get());
    }

    /** Saved goals (duplicate dropped by getGoals) are driven in turn, each after the last succeeded. */
    @Test
    public void savedGoalsAreDrivenInTurn() {
        List<GoalRobotPose> saved = new ArrayList<>();
        // The four saved poses hold (1, 0) twice; getGoals drops the duplicate, leaving goals at x
        // = 1, 2 and 3.
        for (double[] p : new double[][] {{1, 0}, {2, 0}, {1, 0}, {3, 1}}) {
            saved.add(new GoalRobotPose("goal " + p[0], new RobotPose(p[0], p[1], 0, 0, 0, 0, 1), ""));
        }
        // Written with commit before the service starts, so the goals are in "pathgo_saver" under
        // "setup_goals" when getGoals reads them.
        app.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE).edit()
                .putString("setup_goals", new Gson().toJson(saved)).commit();
        startRosService();
        MoveBaseProbe probe = new MoveBaseProbe();
        addNode(probe);
        MultiGoalPosePublisher multi = new MultiGoalPosePublisher();
        addNode(multi);

        List<GoalPoseStamped> goals = PathgoSaver.getGoals(app, multi.getGoalPosePublisher());
        multi.sendPoseList(goals);
        // All three goals were sent, the robot ended at x = 3 and it drives nothing, so the last
        // goal was reached.
        await("the last goal reached", () -> probe.goals.size() == 3 && robotX() == 3
                && robot.getDrivingGoalId() == null);
        assertEquals(1, robot.getPose().getPosition().getY(), 1e-9);
        assertEquals(Arrays.asList(1.0, 2.0, 3.0), Arrays.asList(probe.x(0), probe.x(1), probe.x(2)));
    }

    /**
     * With the probe as move_base: a failure re-sends the goal once under a new id, a second one
     * is not retried, success moves on; after cancel a failure is not retried; continue re-sends the
     * current goal under a new id and rearms the retry, and so does a new sequence. A success after a
     * failure shows by what it sends that the failure before it was handled.
     */
    @Test
    public void sequenceRetriesOnceAndObeysCancelAndContinue() {
        startRosService();
        MoveBaseProbe probe = new MoveBaseProbe();
        addNode(probe);
        MultiGoalPosePublisher multi = new MultiGoalPosePublisher();
        addNode(multi);
        // From here the probe's results are what the sequence reacts to.
        robot.stop();

        // Continue before any sequence sends nothing.
        multi.continueNavigation();
        multi.sendPoseList(Arrays.asList(new GoalPoseStamped("a", pose(1, 0), ""),
                new GoalPoseStamped("b", pose(2, 0), ""), new GoalPoseStamped("c", pose(3, 0), "")));
        await("first goal", () -> probe.goals.size() == 1);
        // The first ABORTED re-sends goal "a" unchanged but under a new id, as the next two
        // assertions check.
        probe.result(GoalStatus.ABORTED);
        await("retry", () -> probe.goals.size() == 2);
        assertEquals(probe.goal(0).getGoal(), probe.goal(1).getGoal());
        assertNotEquals(probe.id(0), probe.id(1));
        // The second ABORTED is not retried; the SUCCEEDED after it moves on to "b" (x = 2). Had
        // that failure been retried, goal 3 would be "a" again.
        probe.result(GoalStatus.ABORTED);
        probe.result(GoalStatus.SUCCEEDED);
        await("second goal", () -> probe.goals.size() == 3);
        assertEquals(2, probe.x(2), 0);

        multi.cancelNavigation();
        await("cancel", () -> probe.cancels.size() == 1);
        // The cancel carries the id of the goal currently being driven.
        assertEquals(probe.id(2), probe.cancels.get(0));
        // After the cancel, ABORTED brings no retry, and the next SUCCEEDED sends "c" (x = 3).
        probe.result(GoalStatus.ABORTED);
        probe.result(GoalStatus.SUCCEEDED);
        await("third goal", () -> probe.goals.size() == 4);
        assertEquals(3, probe.x(3), 0);

        // continueNavigation re-sends "c" under a new id and rearms the retry, so the REJECTED
        // that follows is retried once.
        multi.continueNavigation();
        await("continued goal", () -> probe.goals.size() == 5);
        assertEquals(3, probe.x(4), 0);
        assertNotEquals(probe.id(3), probe.id(4));
        probe.result(GoalStatus.REJECTED);
        await("retry after continue", () -> probe.goals.size() == 6);
        assertEquals(probe.goal(4).getGoal(), probe.goal(5).getGoal());
        assertNotEquals(probe.id(4), probe.id(5));

        // A new sequence after a cancel retries its failed goal.
        multi.cancelNavigation();
        // A new sequence after a cancel also rearms the retry: its failed goal "d" is sent again.
        multi.sendPoseList(Arrays.asList(new GoalPoseStamped("d", pose(4, 0), "")));
        await("new sequence", () -> probe.goals.size() == 7);
        probe.result(GoalStatus.ABORTED);
        await("retry in the new sequence", () -> probe.goals.size() == 8);
    }

    /** A cancel on /move_base/cancel with the driven goal's id pre-empts it. */
    @Test
    public void navCancelPreemptsTheDrivenGoal() {
        startRosService();
        GoalPosePublisher goals = goalPublisher(new GoalListener());
        NavCancelPublisher cancel = new NavCancelPublisher();
        addNode(cancel);

        goals.sendPose(pose(4, 0));
        awaitOwnGoalDriven();
        GoalID id = MessageFactory.newMessage(GoalID._TYPE);
        // The cancel carries the exact id the robot is driving.
        id.setId(robot.getDrivingGoalId());
        cancel.cancelNavigation(id);
        await("pre-emption", () -> robot.getDrivingGoalId() == null);
        // The goal at x = 4 was pre-empted before the robot left x = 0.
        assertEquals(0, robotX(), 0);
    }
}
