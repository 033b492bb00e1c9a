/*
 * Checks that the robot-pose layers and the path layer take their state from ROS topics and draw
 * it through a GL10 that records its calls. The first test places the robot, waits for both pose
 * layers to hold a pose, and compares the pose text and the first translation each layer draws; a
 * hand-built initialpose message then brings a z value and a new yaw. The second test publishes a
 * goal and polls draw until the plan shows up. It then checks point drawing, clears the path, and
 * uses a proxy GL that publishes a new goal mid-draw to show that a draw keeps the path it started
 * with.
 */
package com.ixtator.layer;

import static org.junit.Assert.assertEquals;

import com.ixtator.bean.FullRobotPose;

import geometry_msgs.PoseStamped;
import geometry_msgs.PoseWithCovarianceStamped;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import nav_msgs.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ros.internal.message.MessageFactory;

@RunWith(RobolectricTestRunner.class)
public class RobotLayersTest extends LayerTestBase {

    /**
     * Formats a pose as "x,y,z yaw" with the yaw rounded; a pose at (1, 2, 0) facing PI/2 gives
     * "1.0,2.0,0.0 90", so the assertions expect the yaw in degrees.
     */
    private static String text(FullRobotPose pose) {
        return xy(pose.getPointX(), pose.getPointY()) + "," + pose.getPointZ() + " " + Math.round(pose.getYawAngle());
    }

    /** The first glTranslatef of the layer's shape, as "x y". */
    private String drawnAt(org.ros.android.view.visualization.layer.Layer layer) {
        List<Object[]> calls = new ArrayList<>();
        layer.draw(view, recordingGl(calls));
        // Each recorded entry starts with the GL method name, which is stripped; get(0) throws if
        // the layer drew no translation at all.
        return named(calls, "glTranslatef").get(0).replace("glTranslatef ", "");
    }

    /** RobotPoseLayer from amcl_pose and initialpose, RobotLayer from robot_pose. */
    @Test
    public void robotLayersFollowTheRobotsPoses() {
        RobotPoseLayer poseLayer = new RobotPoseLayer();
        RobotLayer robotLayer = new RobotLayer();
        startView(poseLayer, robotLayer);

        robot.setPose(1, 2, Math.PI / 2);
        // The layers fill their poses from subscriber threads, so the assertions wait until both
        // are non-null rather than racing the messages.
        await("amcl_pose and robot_pose", () -> poseLayer.getFullRobotPose() != null
                && robotLayer.getFullRobotPose() != null);
        assertEquals("1.0,2.0,0.0 90", text(poseLayer.getFullRobotPose()));
        assertEquals("1.0,2.0,0.0 90", text(robotLayer.getFullRobotPose()));
        assertEquals("1.0,2.0", xy(poseLayer.getRobotPose().getPointX(), poseLayer.getRobotPose().getPointY()));
        assertEquals("map", poseLayer.getFrame().toString());
        assertEquals("1.0 2.0 0.0", drawnAt(poseLayer));
        assertEquals("1.0 2.0 0.0", drawnAt(robotLayer));

        // Only initialpose brings z to RobotPoseLayer; amcl_pose leaves it.
        PoseWithCovarianceStamped initial = MessageFactory.newMessage(PoseWithCovarianceStamped._TYPE);
        initial.getHeader().setFrameId("map");
        initial.getPose().getPose().getPosition().setX(-3);
        initial.getPose().getPose().getPosition().setZ(0.5);
        // With z = -sin(3π/8) and w = cos(3π/8) the quaternion turns -3π/4 about z, which is -135
        // degrees; y stays 0, so the expected text is "-3.0,0.0,0.5 -135".
        initial.getPose().getPose().getOrientation().setZ(-Math.sin(Math.PI * 3 / 8));
        initial.getPose().getPose().getOrientation().setW(Math.cos(Math.PI * 3 / 8));
        probe.publish("initialpose", PoseWithCovarianceStamped._TYPE, initial);
        // robot_pose comes after the robot's amcl_pose, so both layers have had theirs.
        await("initialpose", () -> "-3.0,0.0,0.5 -135".equals(text(robotLayer.getFullRobotPose())));
        assertEquals("-3.0,0.0,0.5 -135", text(poseLayer.getFullRobotPose()));
    }

    /** The path the robot plans when it takes a goal, drawn as points until cleared. */
    @Test
    public void pathLayerShowsThePlannedPathOfATakenGoal() {
        PathLayer pathLayer = new PathLayer();
        startView(pathLayer);
        PoseStamped goal = MessageFactory.newMessage(PoseStamped._TYPE);
        goal.getPose().getPosition().setX(1);
        goal.getPose().getPosition().setY(-0.5);
        goal.getPose().getOrientation().setW(1);
        probe.publish("move_base_simple/goal", PoseStamped._TYPE, goal);
        List<Object[]> calls = new ArrayList<>();
        // The list is cleared on every poll so it holds only the latest draw, which records
        // nothing until a global path has arrived.
        await("the global plan drawn", () -> {
            calls.clear();
            pathLayer.draw(view, recordingGl(calls));
            return !calls.isEmpty();
        });

        Path path = pathLayer.getGlobalPath();
        int points = path.getPoses().size();
        // The plan ends at the goal pose that was published.
        assertEquals(goal.getPose(), path.getPoses().get(points - 1).getPose());
        assertEquals("map", pathLayer.getFrame().toString());
        assertEquals(Arrays.asList("glPointSize 3.0"), named(calls, "glPointSize"));
        // Mode 0 is GL_POINTS, starting at vertex 0 with one vertex per pose; a plan of 12 poses
        // gives "glDrawArrays 0 0 12".
        assertEquals(Arrays.asList("glDrawArrays 0 0 " + points), named(calls, "glDrawArrays"));

        pathLayer.clearGlobalPath();
        calls.clear();
        // After clearing, the layer still draws, but with a vertex count of 0.
        pathLayer.draw(view, recordingGl(calls));
        assertEquals(Arrays.asList("glDrawArrays 0 0 0"), named(calls, "glDrawArrays"));

        // A plan that comes in while a draw is under way is drawn from the next draw on, whole.
        GL10 recorder = recordingGl(calls);
        calls.clear();
        // Every call is forwarded to the recorder, but at glVertexPointer the proxy first
        // publishes a goal at x = 3 and blocks until a separate draw shows a non-empty plan.
        pathLayer.draw(view, (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("glVertexPointer")) {
                        goal.getPose().getPosition().setX(3);
                        probe.publish("move_base_simple/goal", PoseStamped._TYPE, goal);
                        await("the new plan", () -> {
                            List<Object[]> next = new ArrayList<>();
                            pathLayer.draw(view, recordingGl(next));
                            // The inner draw records into its own list so it does not mix with the
                            // outer draw's calls.
                            return !named(next, "glDrawArrays").contains("glDrawArrays 0 0 0");
                        });
                    }
                    return method.invoke(recorder, args);
                }));
        // The outer draw began with the cleared path and still issues a count of 0, so its vertex
        // data and its count come from the same path.
        assertEquals(Arrays.asList("glDrawArrays 0 0 0"), named(calls, "glDrawArrays"));
    }
}
