package com.ixtator.subscriber;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixtator.RobotTestBase;
import com.ixtator.listener.OnGoalPoseListener;
import com.ixtator.publisher.GoalPosePublisher;

import geometry_msgs.PoseStamped;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ros.internal.message.MessageFactory;

/** The laser scan, tf and the latest goal, from the robot stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SubscribersTest extends RobotTestBase {
    private static final float PI = (float) Math.PI;

    /**
     * A scan narrower than pi is kept as received; one wider than pi has each half reversed and its
     * span centred on zero.
     */
    @Test
    public void laserScanArrivesAndAWideScanHasItsHalvesReordered() {
        startRosService();
        FlashLaserSubcriber laser = new FlashLaserSubcriber();
        addNode(laser);

        robot.publishScan(new float[] {1, 2, 3}, 0, PI / 2);
        // rangeMax is set last.
        await("the narrow scan", () -> laser.getRangleMax() != 0);
        assertArrayEquals(new float[] {1, 2, 3}, laser.getScanRange(), 0);
        assertEquals(0, laser.getAngleMin(), 0);
        assertEquals(PI / 2, laser.getAngleMax(), 1e-6);
        assertEquals(PI / 4, laser.getAngleIncrement(), 1e-6);
        assertEquals(30, laser.getRangleMax(), 0);

        robot.publishScan(new float[] {1, 2, 3, 4, 5, 6}, 0, 2 * PI);
        // The reordering sets angleMax last.
        await("the wide scan", () -> Math.abs(laser.getAngleMax() - PI) < 1e-6);
        assertArrayEquals(new float[] {3, 2, 1, 6, 5, 4}, laser.getScanRange(), 0);
        assertEquals(-PI, laser.getAngleMin(), 1e-6);
    }

    /** The count of transforms in each /tf message is printed. */
    @Test
    public void tfSubscriberPrintsTheTransformCount() {
        startRosService();
        addNode(new TFSubcriber());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            robot.publishTf();
            await("the printed count", () -> out.toString().contains("--------3"));
        } finally {
            System.setOut(systemOut);
        }
    }

    /** The goal last sent to move_base is the target goal; before any goal there is none. */
    @Test
    public void targetGoalIsTheLatestGoalSent() {
        startRosService();
        TargetPointSubcriber target = new TargetPointSubcriber();
        addNode(target);
        assertNull(target.getTargetGoal());
        GoalPosePublisher goals = new GoalPosePublisher();
        goals.registerCallback(new OnGoalPoseListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(byte result) {
            }
        });
        addNode(goals);

        for (int x = 1; x <= 2; x++) {
            PoseStamped pose = MessageFactory.newMessage(PoseStamped._TYPE);
            pose.getHeader().setFrameId("map");
            pose.getPose().getPosition().setX(x);
            pose.getPose().getOrientation().setW(1);
            goals.sendPose(pose);
        }
        await("the second goal", () -> {
            try {
                return target.getTargetGoal().getPose().getPosition().getX() == 2;
            } catch (NullPointerException beforeTheFirstGoal) {
                return false;
            }
        });
        assertEquals("map", target.getTargetGoal().getHeader().getFrameId());
    }
}
