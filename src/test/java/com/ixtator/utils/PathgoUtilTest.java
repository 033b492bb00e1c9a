package com.ixtator.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixtator.RobotTestBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mapping and navigation on the robot over HTTP, every PathgoUtil call through HttpRosUtil. */
@RunWith(RobolectricTestRunner.class)
public class PathgoUtilTest extends RobotTestBase {

    /** what, arg1 and obj of a handled message (the Message itself is recycled after dispatch). */
    private volatile Object[] reply;

    private Handler handler;

    @Before
    public void makeHandler() {
        // The handler copies each message into the volatile reply field that send() polls.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply = new Object[] {msg.what, msg.arg1, msg.obj};
            }
        };
    }

    /** Runs one call with msgCode and waits for its message on the main looper. */
    private Object[] send(int msgCode, IntConsumer call) {
        // Reset first, so a reply left from the previous call cannot end the wait early.
        reply = null;
        call.accept(msgCode);
        await("the handler's message " + msgCode, () -> reply != null);
        // The message code passed in comes back as what, tying the reply to this call.
        assertEquals(msgCode, reply[0]);
        return reply;
    }

    /** Asserts a 200 reply and the robot's app flags after it. */
    private void ok(int msgCode, IntConsumer call, boolean mapping, boolean navigating, boolean imu) {
        Object[] r = send(msgCode, call);
        // arg1 carries the HTTP status and obj the response body.
        assertEquals(200, r[1]);
        assertTrue(r[2] instanceof String);
        assertEquals("call " + msgCode, mapping + " " + navigating + " " + imu,
                robot.isMapping() + " " + robot.isNavigating() + " " + robot.isImu());
    }

    @Test
    public void everyCallReachesTheRobotAndItsHandler() {
        // Each start sets its flags and each stop clears all three; a save keeps the running
        // session's flags, so mapping with IMU stays true, false, true through the save of lab.
        ok(1, c -> PathgoUtil.gmappingByAppStart(HOST, "GET", handler, c), true, false, false);
        ok(2, c -> PathgoUtil.saveGmappingMap(HOST, "office", "GET", handler, c), true, false, false);
        ok(3, c -> PathgoUtil.gmappingByAppStop(HOST, "POST", handler, c), false, false, false);
        ok(4, c -> PathgoUtil.gmappingWithImuByAppStart(HOST, "POST", handler, c), true, false, true);
        ok(5, c -> PathgoUtil.saveGmappingWithImuMap(HOST, "lab", "POST", handler, c), true, false, true);
        ok(6, c -> PathgoUtil.gmappingWithImuByAppStop(HOST, "GET", handler, c), false, false, false);
        ok(7, c -> PathgoUtil.navigationByAppStart(HOST, "GET", handler, c), false, true, false);
        ok(8, c -> PathgoUtil.navigationByAppStop(HOST, "GET", handler, c), false, false, false);
        ok(9, c -> PathgoUtil.navigationWithImuByAppStart(HOST, "GET", handler, c), false, true, true);
        ok(10, c -> PathgoUtil.navigationWithImuByAppStop(HOST, "GET", handler, c), false, false, false);
        // Both saves reached the robot in order: office from plain mapping, lab from mapping with
        // IMU.
        assertEquals(List.of("office", "lab"), new ArrayList<>(robot.getMaps().values()));
    }

    @Test
    public void refusedOrUnansweredCallsReachTheHandlerAsFailures() {
        // An empty map name is refused with status 400, which arrives as arg1 with an IOException
        // as obj.
        Object[] r = send(11, c -> PathgoUtil.saveGmappingMap(HOST, "", "GET", handler, c));
        assertEquals(400, r[1]);
        assertTrue(r[2] instanceof IOException);

        robot.stop();
        // With the robot stopped there is no HTTP status, so arg1 is 0 and the navigation flag
        // stays false.
        r = send(12, c -> PathgoUtil.navigationByAppStart(HOST, "GET", handler, c));
        assertEquals(0, r[1]);
        assertTrue(r[2] instanceof IOException);
        assertFalse(robot.isNavigating());
    }
}
