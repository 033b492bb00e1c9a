/*
 * A plain stand-in for the mobile robot and its ROS master, written for this project's tests and
 * example. start(host) runs, on that loopback host, the master stand-in (port 11311), the robot's
 * HTTP control server (port 8080) and one robot node in the graph of http://host:11311/ that plays
 * move_base, amcl, the laser, tf, the velocity input, the Trigger services, gmapping's reset and the
 * world_canvas map store. All answers come from its state and the requests.
 *
 * Rules:
 * - Driving to a goal takes DRIVE_TIME_MS (300 ms). Then the robot's pose becomes the goal pose
 *   (published on amcl_pose, robot_pose and /tf) and move_base/result reports SUCCEEDED (3).
 * - Reachable area: the map square |x| <= 50 m and |y| <= 50 m. A goal outside it is taken like
 *   any other (no path goes out for it) and, instead of arriving, ends with ABORTED (4) after
 *   DRIVE_TIME_MS, as a navigation stack gives up only after trying to plan. Goal coordinates are taken in the map frame whatever the header's frame id;
 *   a zero quaternion counts as heading 0.
 * - One goal at a time: a new goal (move_base/goal or move_base_simple/goal) pre-empts the goal
 *   being driven (PREEMPTED, 2), and so does a cancel on move_base/cancel with that goal's id or an
 *   empty id. A cancel for any other id changes nothing.
 * - A goal on move_base_simple/goal, or an action goal with an empty id, gets an id of its own.
 * - When a goal is taken, a straight path from the robot to the goal (a pose every 0.1 m, at most
 *   500 steps, frame "map") goes out on move_base/TebLocalPlannerROS/global_plan.
 * - initialpose sets the robot's pose at once. cmd_vel and smoother_cmd_vel are only recorded.
 * - /tf (map->odom identity, odom->base_footprint the pose, base_footprint->base_laser identity) goes
 *   out whenever the pose changes and on publishTf(); scan (frame base_laser) only on publishScan.
 * - emergencybt_status answers success true and "true"/"false" (button pressed); voltage_status
 *   answers success true and the voltage as text, e.g. "12.0". reset_gmapping counts the resets.
 * - Map store: save_map adds an entry with a fresh id "map-<n>"; rename_map, delete_map and
 *   publish_map of an unknown id throw (the caller gets a RemoteException); list_maps lists all
 *   entries in the order they were saved.
 */
package standin;

import actionlib_msgs.GoalID;
import actionlib_msgs.GoalStatus;
import geometry_msgs.Pose;
import geometry_msgs.PoseStamped;
import geometry_msgs.PoseWithCovarianceStamped;
import geometry_msgs.Quaternion;
import geometry_msgs.TransformStamped;
import geometry_msgs.Twist;
import gmapping.ResetGmappingRequest;
import gmapping.ResetGmappingResponse;
import move_base_msgs.MoveBaseActionGoal;
import move_base_msgs.MoveBaseActionResult;
import nav_msgs.Path;
import sensor_msgs.LaserScan;
import std_srvs.TriggerRequest;
import std_srvs.TriggerResponse;
import tf.tfMessage;
import world_canvas_msgs.DeleteMapRequest;
import world_canvas_msgs.DeleteMapResponse;
import world_canvas_msgs.ListMapsRequest;
import world_canvas_msgs.ListMapsResponse;
import world_canvas_msgs.MapListEntry;
import world_canvas_msgs.PublishMapRequest;
import world_canvas_msgs.PublishMapResponse;
import world_canvas_msgs.RenameMapRequest;
import world_canvas_msgs.RenameMapResponse;
import world_canvas_msgs.SaveMapRequest;
import world_canvas_msgs.SaveMapResponse;

import java.io.IOException;
import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.ros.internal.message.MessageFactory;
import org.ros.message.MessageListener;
import org.ros.message.Time;
import org.ros.namespace.GraphName;
import org.ros.node.AbstractNodeMain;
import org.ros.node.ConnectedNode;
import org.ros.node.LocalNodeMainExecutor;
import org.ros.node.Node;
import org.ros.node.NodeConfiguration;
import org.ros.node.topic.Publisher;

/**
 * The robot stand-in: its state, the robot node, and the lifecycle of master, node and HTTP server.
 */
public class RobotStandIn {

    /** Time a goal takes to drive, or to end with ABORTED when it is out of reach. */
    public static final long DRIVE_TIME_MS = 300;
    /** Half the side of the map square the robot can reach, in metres. */
    public static final double REACH_LIMIT_M = 50.0;
    public static final int MASTER_PORT = 11311;
    public static final int HTTP_PORT = 8080;

    private static final double PATH_STEP_M = 0.1;
    private static final int PATH_MAX_STEPS = 500;
    private static final String MAP_FRAME = "map";
    private static final String ODOM_FRAME = "odom";
    private static final String ROBOT_FRAME = "base_footprint";
    private static final String LASER_FRAME = "base_laser";

    private final RobotNode node = new RobotNode();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "robot-stand-in-drive");
        thread.setDaemon(true);
        return thread;
    });
    private MasterStandIn master;
    private RobotHttpServer http;
    private LocalNodeMainExecutor executor;
    private boolean stopped;

    // The robot's state; guarded by this.
    private Pose pose = newPose(0, 0, 0);
    private Drive drive;
    private int ownGoalIds;
    private Twist lastTwist;
    private String lastTwistTopic;
    private boolean mapping;
    private boolean navigation;
    private boolean imu;
    private boolean emergencyPressed;
    private double voltage = 12.0;
    private int gmappingResets;
    private final Map<String, String> maps = new LinkedHashMap<>();
    private int mapIds;
    private String publishedMapId;
    private float[] scanRanges = filled(360, 3.0f);
    private float scanAngleMin = (float) -Math.PI;
    private float scanAngleMax = (float) Math.PI;

    /** A goal being driven. */
    private static final class Drive {
        final String id;
        final Time stamp;
        final Pose target;
        ScheduledFuture<?> arrival;

        Drive(String id, Time stamp, Pose target) {
            this.id = id;
            this.stamp = stamp;
            this.target = target;
        }
    }

    private RobotStandIn() {
    }

    /**
     * Starts master (host:11311), HTTP control server (host:8080) and robot node; returns once the
     * node's topics and services exist. Throws IllegalStateException when something can't start.
     */
    public static RobotStandIn start(String host) {
        RobotStandIn robot = new RobotStandIn();
        try {
            robot.master = MasterStandIn.start(host, MASTER_PORT);
            robot.http = RobotHttpServer.start(host, HTTP_PORT, robot);
            robot.executor = new LocalNodeMainExecutor();
            robot.executor.execute(robot.node, NodeConfiguration.newPrivate(URI.create(robot.master.getUri())));
            if (!robot.node.started.await(5, TimeUnit.SECONDS)) {
                throw new IllegalStateException("the robot node did not start");
            }
            if (robot.node.error != null) {
                throw new IllegalStateException("the robot node failed", robot.node.error);
            }
            return robot;
        } catch (IOException | InterruptedException | RuntimeException e) {
            robot.stop();
            throw new IllegalStateException("cannot start the robot stand-in on " + host + ": " + e, e);
        }
    }

    /** Stops the robot node, the master and the HTTP server; their ports are free afterwards. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            // From here on the handlers and publish methods do nothing.
            node.connected = null;
            drive = null;
        }
        timer.shutdownNow();
        if (executor != null) {
            executor.shutdown();
        }
        if (http != null) {
            http.stop();
        }
        if (master != null) {
            master.stop();
        }
    }

    /** A copy of the robot's pose in the map frame. */
    public synchronized Pose getPose() {
        return MessageFactory.copy(pose);
    }

    /** Puts the robot at x, y with heading yaw (radians) and publishes amcl_pose, robot_pose, /tf. */
    public synchronized void setPose(double x, double y, double yaw) {
        pose = newPose(x, y, yaw);
        publishPose();
    }

    /** The id of the goal being driven, or null. */
    public synchronized String getDrivingGoalId() {
        return drive == null ? null : drive.id;
    }

    /** A copy of the last velocity from cmd_vel or smoother_cmd_vel, or null. */
    public synchronized Twist getLastTwist() {
        return lastTwist == null ? null : MessageFactory.copy(lastTwist);
    }

    /** The topic of the last velocity ("cmd_vel" or "smoother_cmd_vel"), or null. */
    public synchronized String getLastTwistTopic() {
        return lastTwistTopic;
    }

    public synchronized boolean isMapping() {
        return mapping;
    }

    public synchronized boolean isNavigating() {
        return navigation;
    }

    /** Whether the running app uses the IMU. */
    public synchronized boolean isImu() {
        return imu;
    }

    public synchronized void setEmergencyPressed(boolean pressed) {
        emergencyPressed = pressed;
    }

    public synchronized void setVoltage(double volts) {
        voltage = volts;
    }

    public synchronized int getGmappingResetCount() {
        return gmappingResets;
    }

    /** A copy of the map store: map id to name, in the order the maps were saved. */
    public synchronized Map<String, String> getMaps() {
        return new LinkedHashMap<>(maps);
    }

    /** The id of the map last asked for on publish_map, or null. */
    public synchronized String getPublishedMapId() {
        return publishedMapId;
    }

    /** Makes ranges (angleMin to angleMax, radians) the robot's scan and publishes it on scan. */
    public synchronized void publishScan(float[] ranges, float angleMin, float angleMax) {
        scanRanges = ranges.clone();
        scanAngleMin = angleMin;
        scanAngleMax = angleMax;
        publishScan();
    }

    /** Publishes the robot's scan (at start 360 readings of 3 m from -pi to pi). */
    public synchronized void publishScan() {
        ConnectedNode connected = node.connected;
        if (connected == null) {
            return;
        }
        LaserScan scan = node.scan.newMessage();
        scan.getHeader().setFrameId(LASER_FRAME);
        scan.getHeader().setStamp(connected.getCurrentTime());
        scan.setAngleMin(scanAngleMin);
        scan.setAngleMax(scanAngleMax);
        int n = scanRanges.length;
        scan.setAngleIncrement(n > 1 ? (scanAngleMax - scanAngleMin) / (n - 1) : 0f);
        scan.setRangeMin(0.05f);
        scan.setRangeMax(30f);
        scan.setRanges(scanRanges.clone());
        node.scan.publish(scan);
    }

    /** Publishes the robot's transforms on /tf. */
    public synchronized void publishTf() {
        ConnectedNode connected = node.connected;
        if (connected == null) {
            return;
        }
        Time now = connected.getCurrentTime();
        tfMessage tf = node.tf.newMessage();
        tf.getTransforms().add(transform(now, MAP_FRAME, ODOM_FRAME, newPose(0, 0, 0)));
        tf.getTransforms().add(transform(now, ODOM_FRAME, ROBOT_FRAME, pose));
        tf.getTransforms().add(transform(now, ROBOT_FRAME, LASER_FRAME, newPose(0, 0, 0)));
        node.tf.publish(tf);
    }

    // Commands of the HTTP control server.

    synchronized String startApp(boolean gmapping, boolean withImu) {
        mapping = gmapping;
        navigation = !gmapping;
        imu = withImu;
        return (gmapping ? "gmapping" : "navigation") + (withImu ? " with imu" : "") + " started";
    }

    synchronized String stopApp(boolean gmapping) {
        boolean running = gmapping ? mapping : navigation;
        if (running) {
            mapping = false;
            navigation = false;
            imu = false;
        }
        return (gmapping ? "gmapping" : "navigation") + (running ? " stopped" : " was not running");
    }

    /** Adds a map named name to the store; returns its fresh id. */
    synchronized String saveMap(String name) {
        String id = "map-" + (++mapIds);
        maps.put(id, name);
        return id;
    }

    // move_base and amcl.

    private synchronized void takeGoal(String id, Time stamp, PoseStamped target) {
        ConnectedNode connected = node.connected;
        if (connected == null) {
            return;
        }
        if (id.isEmpty()) {
            id = "move_base/stand_in_goal_" + (++ownGoalIds) + "_" + connected.getCurrentTime();
        }
        endDrive(GoalStatus.PREEMPTED, "pre-empted by a new goal");
        Pose goal = normalized(target.getPose());
        if (reachable(goal)) {
            publishPath(goal);
        }
        Drive taken = new Drive(id, stamp, goal);
        drive = taken;
        taken.arrival = timer.schedule(() -> arrive(taken), DRIVE_TIME_MS, TimeUnit.MILLISECONDS);
    }

    private synchronized void arrive(Drive arrived) {
        if (drive != arrived || node.connected == null) {
            return;
        }
        if (!reachable(arrived.target)) {
            endDrive(GoalStatus.ABORTED, "goal outside the reachable area");
            return;
        }
        drive = null;
        pose = arrived.target;
        publishPose();
        publishResult(arrived.id, arrived.stamp, GoalStatus.SUCCEEDED, "goal reached");
    }

    private static boolean reachable(Pose goal) {
        return Math.abs(goal.getPosition().getX()) <= REACH_LIMIT_M
                && Math.abs(goal.getPosition().getY()) <= REACH_LIMIT_M;
    }

    private synchronized void cancel(GoalID goalId) {
        if (drive != null && (goalId.getId().isEmpty() || goalId.getId().equals(drive.id))) {
            endDrive(GoalStatus.PREEMPTED, "cancelled");
        }
    }

    /** Ends the goal being driven, if any, with status. */
    private void endDrive(byte status, String text) {
        if (drive != null) {
            drive.arrival.cancel(false);
            publishResult(drive.id, drive.stamp, status, text);
            drive = null;
        }
    }

    private void publishResult(String id, Time stamp, byte status, String text) {
        MoveBaseActionResult result = node.result.newMessage();
        result.getHeader().setStamp(node.connected.getCurrentTime());
        result.getStatus().getGoalId().setId(id);
        result.getStatus().getGoalId().setStamp(stamp);
        result.getStatus().setStatus(status);
        result.getStatus().setText(text);
        node.result.publish(result);
    }

    private void publishPath(Pose goal) {
        Time now = node.connected.getCurrentTime();
        double x0 = pose.getPosition().getX();
        double y0 = pose.getPosition().getY();
        double dx = goal.getPosition().getX() - x0;
        double dy = goal.getPosition().getY() - y0;
        double length = Math.hypot(dx, dy);
        int steps = (int) Math.max(1, Math.min(PATH_MAX_STEPS, Math.ceil(length / PATH_STEP_M)));
        double heading = Math.atan2(dy, dx);
        Path path = node.path.newMessage();
        path.getHeader().setFrameId(MAP_FRAME);
        path.getHeader().setStamp(now);
        for (int i = 0; i <= steps; i++) {
            PoseStamped step = MessageFactory.newMessage(PoseStamped._TYPE);
            step.getHeader().setFrameId(MAP_FRAME);
            step.getHeader().setStamp(now);
            step.setPose(i == steps || length == 0 ? MessageFactory.copy(goal)
                    : newPose(x0 + dx * i / steps, y0 + dy * i / steps, heading));
            path.getPoses().add(step);
        }
        node.path.publish(path);
    }

    private synchronized void setInitialPose(PoseWithCovarianceStamped initial) {
        if (node.connected == null) {
            return;
        }
        pose = normalized(initial.getPose().getPose());
        publishPose();
    }

    /** Publishes the pose on amcl_pose, robot_pose and /tf. */
    private void publishPose() {
        ConnectedNode connected = node.connected;
        if (connected == null) {
            return;
        }
        PoseWithCovarianceStamped amcl = node.amclPose.newMessage();
        amcl.getHeader().setFrameId(MAP_FRAME);
        amcl.getHeader().setStamp(connected.getCurrentTime());
        amcl.getPose().setPose(MessageFactory.copy(pose));
        node.amclPose.publish(amcl);
        node.robotPose.publish(MessageFactory.copy(pose));
        publishTf();
    }

    private synchronized void keepTwist(String topic, Twist twist) {
        lastTwist = twist;
        lastTwistTopic = topic;
    }

    // Service answers.

    private synchronized void answerTrigger(boolean emergency, TriggerResponse response) {
        response.setSuccess(true);
        response.setMessage(emergency ? String.valueOf(emergencyPressed) : String.valueOf(voltage));
    }

    private synchronized void resetGmapping() {
        gmappingResets++;
    }

    private synchronized void knownMap(String mapId) {
        if (!maps.containsKey(mapId)) {
            throw new IllegalArgumentException("unknown map id: " + mapId);
        }
    }

    private synchronized void renameMap(String mapId, String name) {
        knownMap(mapId);
        maps.put(mapId, name);
    }

    private synchronized void deleteMap(String mapId) {
        knownMap(mapId);
        maps.remove(mapId);
        if (mapId.equals(publishedMapId)) {
            publishedMapId = null;
        }
    }

    private synchronized void publishMap(String mapId) {
        knownMap(mapId);
        publishedMapId = mapId;
    }

    private synchronized void listMaps(ListMapsResponse response) {
        for (Map.Entry<String, String> map : maps.entrySet()) {
            MapListEntry entry = MessageFactory.newMessage(MapListEntry._TYPE);
            entry.setMapId(map.getKey());
            entry.setName(map.getValue());
            response.getMapList().add(entry);
        }
    }

    // Message helpers.

    private static Pose newPose(double x, double y, double yaw) {
        Pose result = MessageFactory.newMessage(Pose._TYPE);
        result.getPosition().setX(x);
        result.getPosition().setY(y);
        result.getOrientation().setZ(Math.sin(yaw / 2));
        result.getOrientation().setW(Math.cos(yaw / 2));
        return result;
    }

    /** A copy of p with a unit quaternion; a zero quaternion becomes heading 0. */
    private static Pose normalized(Pose p) {
        Pose result = MessageFactory.copy(p);
        Quaternion q = result.getOrientation();
        double norm = Math.sqrt(q.getX() * q.getX() + q.getY() * q.getY() + q.getZ() * q.getZ() + q.getW() * q.getW());
        if (norm < 1e-9 || Double.isNaN(norm)) {
            q.setX(0);
            q.setY(0);
            q.setZ(0);
            q.setW(1);
        } else {
            q.setX(q.getX() / norm);
            q.setY(q.getY() / norm);
            q.setZ(q.getZ() / norm);
            q.setW(q.getW() / norm);
        }
        return result;
    }

    private static TransformStamped transform(Time stamp, String parent, String child, Pose p) {
        TransformStamped result = MessageFactory.newMessage(TransformStamped._TYPE);
        result.getHeader().setFrameId(parent);
        result.getHeader().setStamp(stamp);
        result.setChildFrameId(child);
        result.getTransform().getTranslation().setX(p.getPosition().getX());
        result.getTransform().getTranslation().setY(p.getPosition().getY());
        result.getTransform().getTranslation().setZ(p.getPosition().getZ());
        result.getTransform().setRotation(MessageFactory.copy(p.getOrientation()));
        return result;
    }

    private static float[] filled(int n, float value) {
        float[] result = new float[n];
        java.util.Arrays.fill(result, value);
        return result;
    }

    /** The robot node: its publishers, subscribers and service servers. */
    private final class RobotNode extends AbstractNodeMain {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Throwable error;
        volatile ConnectedNode connected;
        Publisher<PoseWithCovarianceStamped> amclPose;
        Publisher<Pose> robotPose;
        Publisher<Path> path;
        Publisher<MoveBaseActionResult> result;
        Publisher<LaserScan> scan;
        Publisher<tfMessage> tf;

        @Override
        public GraphName getDefaultNodeName() {
            return GraphName.of("robot");
        }

        @Override
        public void onStart(ConnectedNode connectedNode) {
            try {
                amclPose = connectedNode.newPublisher("amcl_pose", PoseWithCovarianceStamped._TYPE);
                robotPose = connectedNode.newPublisher("robot_pose", Pose._TYPE);
                path = connectedNode.newPublisher("move_base/TebLocalPlannerROS/global_plan", Path._TYPE);
                result = connectedNode.newPublisher("move_base/result", MoveBaseActionResult._TYPE);
                scan = connectedNode.newPublisher("scan", LaserScan._TYPE);
                tf = connectedNode.newPublisher("/tf", tfMessage._TYPE);
                subscribe(connectedNode);
                serve(connectedNode);
                connected = connectedNode;
            } catch (RuntimeException e) {
                error = e;
            }
            started.countDown();
        }

        private void subscribe(ConnectedNode connectedNode) {
            connectedNode.<MoveBaseActionGoal>newSubscriber("move_base/goal", MoveBaseActionGoal._TYPE)
                    .addMessageListener(goal -> takeGoal(goal.getGoalId().getId(), goal.getGoalId().getStamp(),
                            goal.getGoal().getTargetPose()));
            connectedNode.<PoseStamped>newSubscriber("move_base_simple/goal", PoseStamped._TYPE)
                    .addMessageListener(goal -> takeGoal("", connectedNode.getCurrentTime(), goal));
            connectedNode.<GoalID>newSubscriber("move_base/cancel", GoalID._TYPE)
                    .addMessageListener(RobotStandIn.this::cancel);
            connectedNode.<PoseWithCovarianceStamped>newSubscriber("initialpose", PoseWithCovarianceStamped._TYPE)
                    .addMessageListener(RobotStandIn.this::setInitialPose);
            for (String topic : new String[] {"cmd_vel", "smoother_cmd_vel"}) {
                MessageListener<Twist> listener = twist -> keepTwist(topic, twist);
                connectedNode.<Twist>newSubscriber(topic, Twist._TYPE).addMessageListener(listener);
            }
        }

        private void serve(ConnectedNode connectedNode) {
            connectedNode.<TriggerRequest, TriggerResponse>newServiceServer("emergencybt_status", "std_srvs/Trigger",
                    (request, response) -> answerTrigger(true, response));
            connectedNode.<TriggerRequest, TriggerResponse>newServiceServer("voltage_status", "std_srvs/Trigger",
                    (request, response) -> answerTrigger(false, response));
            connectedNode.<ResetGmappingRequest, ResetGmappingResponse>newServiceServer("reset_gmapping",
                    "gmapping/ResetGmapping", (request, response) -> resetGmapping());
            connectedNode.<SaveMapRequest, SaveMapResponse>newServiceServer("save_map", "world_canvas_msgs/SaveMap",
                    (request, response) -> saveMap(request.getMapName()));
            connectedNode.<RenameMapRequest, RenameMapResponse>newServiceServer("rename_map",
                    "world_canvas_msgs/RenameMap", (request, response) -> renameMap(request.getMapId(),
                            request.getNewName()));
            connectedNode.<DeleteMapRequest, DeleteMapResponse>newServiceServer("delete_map",
                    "world_canvas_msgs/DeleteMap", (request, response) -> deleteMap(request.getMapId()));
            connectedNode.<ListMapsRequest, ListMapsResponse>newServiceServer("list_maps", "world_canvas_msgs/ListMaps",
                    (request, response) -> listMaps(response));
            connectedNode.<PublishMapRequest, PublishMapResponse>newServiceServer("publish_map",
                    "world_canvas_msgs/PublishMap", (request, response) -> publishMap(request.getMapId()));
        }

        @Override
        public void onError(Node node, Throwable throwable) {
            error = throwable;
            started.countDown();
        }
    }
}
