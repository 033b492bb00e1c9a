package com.ixtator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.ixtator.bean.RobotPose;
import com.ixtator.listener.OnGoalPoseListener;
import com.ixtator.listener.OnTaskListener;
import com.ixtator.publisher.GoalPosePublisher;
import com.ixtator.ros.RosClient;
import com.ixtator.ros.RosService;
import com.ixtator.service.VoltageService;
import com.ixtator.utils.RobotPoseUtil;

import geometry_msgs.PoseStamped;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ros.android.NodeMainExecutorService;
import org.ros.internal.message.Message;
import org.ros.internal.message.MessageFactory;

import standin.RobotStandIn;

/**
 * One short use of the library, run under Robolectric as the Android host:
 * mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The host's part: the stand-in robot and master on loopback, the node service's binder.
        RobotStandIn robot = RobotStandIn.start("127.0.0.1");
        Application app = RuntimeEnvironment.getApplication();
        NodeMainExecutorService nodeService = Robolectric.buildService(NodeMainExecutorService.class).create().get();
        // Makes a bind to NodeMainExecutorService hand back the binder of the service instance
        // built just above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NodeMainExecutorService.class), nodeService.onBind(null));
        try {
            // The app's part: check and remember the master, then start the node service.
            final CountDownLatch masterChecked = new CountDownLatch(1);
            new RosClient(app, "127.0.0.1", new OnTaskListener() {
                @Override
                public void onSuccess() {
                    System.out.println("master found at 127.0.0.1");
                    masterChecked.countDown();
                }

                @Override
                public void onFailure(Exception exception) {
                    // A failure leaves the latch at 1, so the wait below runs its full length of
                    // about 10 seconds before the test goes on.
                    System.out.println("no master: " + exception);
                }
            });
            runMainLooperUntil(masterChecked);
            RosService rosService = RosService.getRosServiceInstance(app);
            // The loop has no limit and ends only when getNodeMainExecutor returns non-null; each
            // 50 ms step idles the looper so work posted to it can run.
            while (rosService.getNodeMainExecutor() == null) {
                runMainLooperFor(50);
            }

            // One goal, its result printed when move_base reports it.
            final CountDownLatch goalDone = new CountDownLatch(1);
            GoalPosePublisher goalPublisher = new GoalPosePublisher();
            goalPublisher.registerCallback(new OnGoalPoseListener() {
                @Override
                public void onSuccess() {
                    System.out.println("goal reached");
                    goalDone.countDown();
                }

                @Override
                public void onFailure(byte result) {
                    System.out.println("goal failed with status " + result);
                    goalDone.countDown();
                }
            });
            VoltageService voltageService = new VoltageService();
            voltageService.registerCallback(new VoltageService.StatusCallback() {
                @Override
                public void timeoutCallback() {
                    System.out.println("no voltage in time");
                }

                @Override
                public void onSuccessCallback(Message response) {
                    System.out.println("voltage: " + ((std_srvs.TriggerResponse) response).getMessage() + " V");
                }

                @Override
                public void onFailureCallback(Exception e) {
                    System.out.println("voltage failed: " + e);
                }
            });
            rosService.addRosNode(goalPublisher);
            rosService.addRosNode(voltageService);
            // The nodes start on threads of their own.
            runMainLooperFor(500);

            // Position (2, 1, 0) with quaternion (0, 0, 0, 1), the identity rotation, so the yaw
            // is 0; getPoseStamped fills the fresh message and sets its frame to map.
            PoseStamped goal = RobotPoseUtil.getPoseStamped(
                    MessageFactory.<PoseStamped>newMessage(PoseStamped._TYPE), new RobotPose(2, 1, 0, 0, 0, 0, 1));
            System.out.println("sending goal (2, 1)");
            goalPublisher.sendPose(goal);
            // Waits at most 10 seconds and ignores whether the latch reached zero, so a goal with
            // no result still lets the test go on.
            goalDone.await(10, TimeUnit.SECONDS);
            voltageService.getVoltage();

            rosService.shutdownRosService();
        } finally {
            robot.stop();
        }
    }

    /**
     * Returns as soon as the latch is at zero, otherwise gives up without an error after 200
     * rounds of at least 50 ms, about 10 seconds.
     */
    private static void runMainLooperUntil(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 200 && latch.getCount() > 0; i++) {
            runMainLooperFor(50);
        }
    }

    private static void runMainLooperFor(long millis) throws InterruptedException {
        // Idling before the sleep runs what is already queued; idling after it runs what other
        // threads posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
