package com.ixtator;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.ixtator.constants.BroadcastFilter;
import com.ixtator.listener.OnTaskListener;
import com.ixtator.ros.RosClient;
import com.ixtator.ros.RosService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.ros.android.NodeMainExecutorService;
import org.ros.node.NodeMain;

import standin.RobotStandIn;

/**
 * The host's part for the tests: the node service's binder for bindService and the stand-in
 * master and robot on 127.0.0.1. Subclasses run under Robolectric.
 */
public abstract class RobotTestBase {
    protected static final String HOST = "127.0.0.1";

    protected Application app;
    protected RobotStandIn robot;
    protected NodeMainExecutorService nodeService;
    protected RosService rosService;

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        robot = RobotStandIn.start(HOST);
        nodeService = Robolectric.buildService(NodeMainExecutorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, NodeMainExecutorService.class), nodeService.onBind(null));
    }

    @After
    public void stopHost() {
        try {
            if (rosService != null) {
                rosService.shutdownRosService();
            }
        } finally {
            nodeService.shutdown();
            robot.stop();
        }
    }

    /** Checks the master with RosClient, as an app does first; returns the failure, or null. */
    protected Exception checkMaster(String ip) {
        final AtomicReference<Exception> failure = new AtomicReference<>();
        final boolean[] done = {false};
        new RosClient(app, ip, new OnTaskListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure(Exception exception) {
                failure.set(exception);
                done[0] = true;
            }
        });
        await("RosClient's answer", () -> done[0]);
        return failure.get();
    }

    /** RosClient, then RosService until its init has run: init sends ROS_INIT_FINISHED last. */
    protected RosService startRosService() {
        if (checkMaster(HOST) != null) {
            fail("no master on " + HOST);
        }
        rosService = RosService.getRosServiceInstance(app);
        await("RosService init", () -> broadcasts().contains(BroadcastFilter.ROS_INIT_FINISHED));
        return rosService;
    }

    /** The actions of the broadcasts sent so far, copied under the list's lock. */
    protected List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** addRosNode, then waits until the node's onStart has returned. */
    protected void addNode(NodeMain nodeMain) {
        rosService.addRosNode(nodeMain);
        awaitStarted(nodeMain);
    }

    /** The executor runs each onStart on a thread named after the node. */
    protected static void awaitStarted(NodeMain nodeMain) {
        final String name = nodeMain.getDefaultNodeName() + " start";
        await("onStart of " + name, () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals(name) && thread.isAlive()) {
                    return false;
                }
            }
            return true;
        });
    }

    /** Runs the main looper until condition holds, for at most 10 s. */
    protected static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }
}
