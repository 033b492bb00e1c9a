/*
 * Checks the lifecycle of RosService and of an OriginService subclass. It covers master checking
 * that saves a reachable host, the init broadcasts, and node start and shutdown counts through
 * restart, removal and service shutdown. It also covers init running again after a rebind, and an
 * OriginService subclass reaching init with the saved master and shutting down after an unbind.
 * CountingNode counts its callbacks; AppOriginService keeps the executor passed to init so that a
 * test can wait for it.
 */
package com.ixtator.ros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.ixtator.RobotTestBase;
import com.ixtator.constants.BroadcastFilter;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ros.android.OriginService;
import org.ros.namespace.GraphName;
import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMainExecutor;

@RunWith(RobolectricTestRunner.class)
public class RosServiceTest extends RobotTestBase {

    /** Counts starts and shutdowns. */
    static class CountingNode extends AbstractNodeMain {
        final AtomicInteger starts = new AtomicInteger();
        final AtomicInteger shutdowns = new AtomicInteger();

        @Override
        public GraphName getDefaultNodeName() {
            return GraphName.of("ixtator/counting");
        }

        @Override
        public void onStart(ConnectedNode connectedNode) {
            starts.incrementAndGet();
        }

        @Override
        public void onShutdown(Node node) {
            shutdowns.incrementAndGet();
        }
    }

    static class AppOriginService extends OriginService {
        /**
         * init runs on another thread than the test polling this field, hence volatile.
         */
        volatile NodeMainExecutor executor;

        AppOriginService(Context context) {
            super(context);
        }

        @Override
        protected void init(NodeMainExecutor nodeMainExecutor) {
            executor = nodeMainExecutor;
        }
    }

    @Test
    public void rosClientSavesAReachableMasterAndFailsWithoutOne() {
        // A null result means the master was reached, and the host is then saved under "master_ip"
        // in "pathgo_ros_client".
        assertNull(checkMaster(HOST));
        assertEquals(HOST, app.getSharedPreferences("pathgo_ros_client", Context.MODE_PRIVATE)
                .getString("master_ip", ""));

        // An address with no master gives a non-null result.
        assertNotNull(checkMaster("127.0.0.2"));
    }

    @Test
    public void nodesStartStopAndRestartInTheService() {
        startRosService();
        assertTrue(broadcasts().contains(BroadcastFilter.ROS_INIT_START));
        assertTrue(broadcasts().contains(BroadcastFilter.ROS_INIT_FINISHED));
        assertSame(rosService, RosService.getRosServiceInstance(app));

        CountingNode node = new CountingNode();
        addNode(node);
        // Adding the already started node again through addRosNode leaves starts at 1.
        rosService.addRosNode(node);
        assertEquals(1, node.starts.get());

        // A restart shuts the node down and starts it again: one shutdown and two starts.
        rosService.restartRosNode();
        awaitStarted(node);
        assertEquals(2, node.starts.get());
        assertEquals(1, node.shutdowns.get());

        // A node shut down on its own is no longer restarted, so starts stays at 2.
        rosService.shutdownRosNode(node);
        assertEquals(2, node.shutdowns.get());
        rosService.restartRosNode();
        assertEquals(2, node.starts.get());

        // The node is added again, so shutting down the whole service brings its third shutdown
        // and the service stops itself.
        addNode(node);
        rosService.shutdownRosService();
        rosService = null;
        assertEquals(3, node.shutdowns.get());
        assertTrue(shadowOf(nodeService).isStoppedBySelf());
    }

    @Test
    public void rebindingAfterAnUnbindRunsInitAgainAndKeepsShutdownWorking() {
        startRosService();
        rosService.unbindNodeService();
        // Binding again after the unbind runs init again, so ROS_INIT_FINISHED is broadcast a
        // second time.
        rosService.bindNodeService();
        await("init after the rebind",
                () -> Collections.frequency(broadcasts(), BroadcastFilter.ROS_INIT_FINISHED) == 2);
        rosService.shutdownRosService();
        rosService = null;
        assertTrue(shadowOf(nodeService).isStoppedBySelf());
    }

    @Test
    public void originServiceSubclassReachesInitWithTheSavedMaster() {
        checkMaster(HOST);
        AppOriginService service = new AppOriginService(app);
        await("OriginService init", () -> service.executor != null);
        // The master URI is built from the host saved by checkMaster, on port 11311.
        assertEquals("http://127.0.0.1:11311", service.getMasterUri().toString());
        service.shutdownRosService();
    }

    /** shutdownRosService after an unbind does not unbind the same connection again. */
    @Test
    public void originServiceShutsDownAfterAnUnbind() {
        checkMaster(HOST);
        AppOriginService service = new AppOriginService(app);
        await("OriginService init", () -> service.executor != null);
        // After this explicit unbind, shutdown adds no second unbind, leaving one recorded
        // connection.
        service.unbindNodeMainExecutorService();
        service.shutdownRosService();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
