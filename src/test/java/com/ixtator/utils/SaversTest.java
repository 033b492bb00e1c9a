/*
 * Round-trips RobotGoalSaver, MarkGoalSaver and PathgoSaver through Robolectric's application
 * context, expecting each getter to return beans equal to what was saved and null for a key never
 * written. Goals for PathgoSaver are written directly as Gson JSON, the form storeGoals uses, then
 * read back as a GoalRobotPose or as PoseStamped messages. Those messages come from a publisher
 * that can only make messages.
 */
package com.ixtator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.google.gson.Gson;
import com.ixtator.bean.FullRobotPose;
import com.ixtator.bean.GoalPoseStamped;
import com.ixtator.bean.GoalRobotPose;
import com.ixtator.bean.MarkPath;
import com.ixtator.bean.MarkPose;
import com.ixtator.bean.RobotPose;

import geometry_msgs.PoseStamped;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ros.internal.message.MessageFactory;
import org.ros.node.topic.Publisher;

/** Poses and routes kept in SharedPreferences by RobotGoalSaver, MarkGoalSaver and PathgoSaver. */
@RunWith(RobolectricTestRunner.class)
public class SaversTest {

    /**
     * Robolectric gives each test a fresh application, so preferences written by one test are gone
     * in the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** PathgoSaver.getGoals uses its publisher only to make messages. */
    private static final Publisher<PoseStamped> FACTORY = new Publisher<PoseStamped>() {
        @Override
        public void publish(PoseStamped message) {
            // Any attempt to publish fails the test.
            throw new AssertionError("nothing is published");
        }

        @Override
        public PoseStamped newMessage() {
            // MessageFactory supplies real PoseStamped instances for getGoals to fill.
            return MessageFactory.newMessage(PoseStamped._TYPE);
        }

        @Override
        public void shutdown() {
        }
    };

    private static RobotPose pose(double x) {
        // All fields after the first two are fixed, so poses built from the same x are equal and
        // from different x differ; pose(3) starts with 3 and 4.
        return new RobotPose(x, x + 1, 0, 0, 0, 0.6, 0.8);
    }

    private static MarkPose mark(String name, double x) {
        MarkPose mark = new MarkPose();
        mark.setName(name);
        mark.setRobotPose(pose(x));
        return mark;
    }

    /** Stores as the goal setup does: JSON under key in the "pathgo_saver" file. */
    private void storeGoals(String key, Object goals) {
        context.getSharedPreferences("pathgo_saver", Context.MODE_PRIVATE).edit()
                .putString(key, new Gson().toJson(goals)).commit();
    }

    @Test
    public void eachSaverReadsBackWhatItStored() {
        RobotGoalSaver.savePoses(context, Arrays.asList(pose(3), pose(4)));
        MarkPath path = new MarkPath();
        path.setName("tour");
        path.setMarkPoses(Arrays.asList(mark("a", 9), mark("door", 8)));
        MarkGoalSaver.saveMarkPath(context, path, "tour");
        // The last value, -90 here, comes back as the yaw angle and 12 as the point's y.
        PathgoSaver.setFullRobotPose(context, new FullRobotPose(11, 12, 0, 0, 0, 0, 1, -90));

        assertEquals(Arrays.asList(pose(3), pose(4)), RobotGoalSaver.getPoses(context));
        MarkPath tour = MarkGoalSaver.getMarkPath(context, "tour");
        assertEquals("tour", tour.getName());
        assertEquals("door", tour.getMarkPoses().get(1).getName());
        // The second mark keeps both its name and its pose, pose(8), which starts with 8 and 9.
        assertEquals(pose(8), tour.getMarkPoses().get(1).getRobotPose());
        FullRobotPose full = PathgoSaver.getFullRobotPose(context);
        assertEquals(12, full.getPointY(), 0);
        assertEquals(-90, full.getYawAngle(), 0);
    }

    @Test
    public void neverSavedKeysGiveNull() {
        // Nothing was written in this test, so every getter meets an unwritten key.
        assertNull(RobotGoalSaver.getPoses(context));
        assertNull(MarkGoalSaver.getMarkPath(context, "tour"));
        assertNull(PathgoSaver.getGoals(context, FACTORY));
    }

    @Test
    public void storedSingleGoalComesBackAsStored() {
        storeGoals("setup_goal", new GoalRobotPose("C", pose(5), "dock"));
        GoalRobotPose goal = PathgoSaver.getRobotGoal(context);
        assertEquals("C", goal.getLabel());
        assertEquals(pose(5), goal.getRobotPose());
    }

    @Test
    public void storedGoalsComeBackAsMessagesWithoutDuplicates() {
        GoalRobotPose first = new GoalRobotPose("A", pose(1), "desk");
        GoalRobotPose second = new GoalRobotPose("B", pose(2), "door");
        // The third entry repeats the first field for field; the duplicate is dropped, and A then
        // B come back in stored order.
        storeGoals("setup_goals", Arrays.asList(first, second, new GoalRobotPose("A", pose(1), "desk")));

        List<GoalPoseStamped> goals = PathgoSaver.getGoals(context, FACTORY);
        assertEquals(2, goals.size());
        assertEquals("A", goals.get(0).getLabel());
        assertEquals("desk", goals.get(0).getDesc());
        assertEquals("B", goals.get(1).getLabel());
        PoseStamped a = goals.get(0).getPoseStamped();
        PoseStamped b = goals.get(1).getPoseStamped();
        // Each goal gets its own message object.
        assertNotSame(a, b);
        assertEquals(pose(1), RobotPoseUtil.getRobotPose(a));
        assertEquals(pose(2), RobotPoseUtil.getRobotPose(b));
        // The rebuilt messages are stamped with frame id map.
        assertEquals("map", b.getHeader().getFrameId());
    }
}
