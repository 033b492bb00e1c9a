/*
 * Exercises the client nodes for three ROS services, the emergency button and the voltage
 * (std_srvs Trigger) and the gmapping reset, first against the robot's servers. Further tests
 * cover a service absent when the node starts, a server gone after the lookup, and a server too
 * slow to answer in time. Calls implements all three callback interfaces and keeps the last
 * response, failure and timeout flag in volatile fields that the test thread reads. Callbacks are
 * registered before addNode because lookup failures are reported while the node starts.
 */
package com.ixtator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtator.RobotTestBase;

import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ros.exception.RemoteException;
import org.ros.exception.ServiceNotFoundException;
import org.ros.internal.message.Message;
import org.ros.namespace.GraphName;
import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.node.LocalNodeMainExecutor;
import org.ros.node.NodeConfiguration;
import org.ros.node.NodeMain;

import std_srvs.TriggerRequest;
import std_srvs.TriggerResponse;

/** The robot's Trigger services and gmapping's reset, and their failure and timeout paths. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends RobotTestBase {

    /** What a service node reported; serves as the callback of all three. */
    static class Calls implements EmergencybtService.StatusCallback, VoltageService.StatusCallback,
            GmappingResetService.StatusCallback {
        volatile Message response;
        volatile Exception failure;
        volatile boolean timedOut;

        @Override
        public void timeoutCallback() {
            timedOut = true;
        }

        @Override
        public void onSuccessCallback(Message message) {
            response = message;
        }

        @Override
        public void onFailureCallback(Exception e) {
            failure = e;
        }
    }

    /**
     * Waits for a response, then requires no timeout, no failure and a successful Trigger, and
     * returns the response with its type.
     */
    private TriggerResponse awaitTrigger(Calls calls) {
        await("the answer", () -> calls.response != null);
        assertFalse(calls.timedOut);
        assertNull(calls.failure);
        // Calls stores a plain Message, so the Trigger response is cast back.
        TriggerResponse response = (TriggerResponse) calls.response;
        assertTrue(response.getSuccess());
        return response;
    }

    @Test
    public void emergencyButtonStatusComesFromTheRobot() {
        startRosService();
        robot.setEmergencyPressed(true);
        EmergencybtService service = new EmergencybtService();
        Calls calls = new Calls();
        service.registerCallback(calls);
        addNode(service);
        service.getEmergencyBtnStatus();
        // The robot's emergency state comes back as the Trigger message text, here "true".
        assertEquals("true", awaitTrigger(calls).getMessage());
    }

    @Test
    public void voltageComesFromTheRobot() {
        startRosService();
        robot.setVoltage(11.5);
        VoltageService service = new VoltageService();
        Calls calls = new Calls();
        service.registerCallback(calls);
        addNode(service);
        service.getVoltage();
        // The voltage set on the robot, 11.5, comes back as the text "11.5".
        assertEquals("11.5", awaitTrigger(calls).getMessage());
    }

    @Test
    public void gmappingResetReachesTheRobot() {
        startRosService();
        GmappingResetService service = new GmappingResetService();
        Calls calls = new Calls();
        service.registerCallback(calls);
        addNode(service);
        service.resetGmapping();
        await("the answer", () -> calls.response != null);
        // Exactly one reset reached the robot for one request.
        assertEquals(1, robot.getGmappingResetCount());
        assertFalse(calls.timedOut);
    }

    /**
     * Error paths: a service not served when the node starts gives ServiceNotFoundException
     * (and a later request does nothing); a server gone after the lookup gives RemoteException.
     */
    @Test
    public void missingServicesReportFailures() {
        startRosService();
        VoltageService voltage = new VoltageService();
        Calls voltageCalls = new Calls();
        voltage.registerCallback(voltageCalls);
        // The voltage node is added while the robot is up, so its lookup succeeds; stopping the
        // robot afterwards removes the servers for the nodes added next.
        addNode(voltage);
        robot.stop();

        EmergencybtService emergency = new EmergencybtService();
        Calls emergencyCalls = new Calls();
        emergency.registerCallback(emergencyCalls);
        addNode(emergency);
        GmappingResetService gmapping = new GmappingResetService();
        Calls gmappingCalls = new Calls();
        gmapping.registerCallback(gmappingCalls);
        addNode(gmapping);
        // These are checked right after addNode without waiting, since the lookup failure is
        // reported while the node starts.
        assertTrue(emergencyCalls.failure instanceof ServiceNotFoundException);
        assertTrue(gmappingCalls.failure instanceof ServiceNotFoundException);
        // A request on a node whose lookup failed does nothing: no timeout, no new callback.
        emergency.getEmergencyBtnStatus();
        assertFalse(emergencyCalls.timedOut);

        voltage.getVoltage();
        // The voltage server was found earlier but is gone now, so the request fails with
        // RemoteException and gives no response.
        await("the failure", () -> voltageCalls.failure != null);
        assertTrue(voltageCalls.failure instanceof RemoteException);
        assertNull(voltageCalls.response);
    }

    /** A server that answers after 10 s gives the timeout callback; its late answer is dropped. */
    @Test
    public void slowServiceTimesOut() throws InterruptedException {
        startRosService();
        // release holds the slow server's handler; answered shows that the handler has finished.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        NodeMain slowServer = new AbstractNodeMain() {
            @Override
            public GraphName getDefaultNodeName() {
                return GraphName.of("ixtator/test_slow_emergencybt");
            }

            @Override
            public void onStart(ConnectedNode node) {
                node.<TriggerRequest, TriggerResponse>newServiceServer("emergencybt_status", "std_srvs/Trigger",
                        (request, response) -> {
                            try {
                                // The handler blocks for up to 15 s, longer than the 10 s the
                                // client waits.
                                release.await(15, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                            answered.countDown();
                        });
            }
        };
        LocalNodeMainExecutor executor = new LocalNodeMainExecutor();
        try {
            executor.execute(slowServer, NodeConfiguration.newPrivate(URI.create("http://127.0.0.1:11311")));
            awaitStarted(slowServer);
            EmergencybtService service = new EmergencybtService();
            Calls calls = new Calls();
            service.registerCallback(calls);
            addNode(service);
            // timedOut is asserted right after the call, without await, so the request returns
            // only once the timeout has fired.
            service.getEmergencyBtnStatus();
            assertTrue(calls.timedOut);
            assertNull(calls.response);
            assertNull(calls.failure);
            // Lets the handler answer, waits for it, then sleeps 500 ms so a late response would
            // have had time to arrive; the response is still null.
            release.countDown();
            assertTrue(answered.await(5, TimeUnit.SECONDS));
            Thread.sleep(500);
            assertNull(calls.response);
        } finally {
            // Counting down again means a failed assertion does not leave the server's thread
            // blocked for 15 s before the executor shuts down.
            release.countDown();
            executor.shutdown();
        }
    }
}
