/*
 * ROS node that publishes geometry_msgs/Twist velocity commands to cmd_vel or smoother_cmd_vel, as
 * chosen at construction. Callers pass factors, which publishVelocity multiplies by the current
 * linear and angular maxima before filling one reusable message. The setters change those maxima
 * for later calls. onStart creates the publisher and the message, so it must run before
 * publishVelocity.
 */
package com.ixtator.publisher;

import geometry_msgs.Twist;

import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMain;
import org.ros.node.topic.Publisher;

/**
 * Publisher to send control command to robot.
 */
public class DashgoPublisher implements NodeMain {

    /**
     * These are the default maxima in the Twist message's units; setMaxLinearSpeed and
     * setMaxAngularSpeed replace them.
     */
    private static final double MAX_LINEAR_SPEED = 0.2;
    private static final double MAX_ANGULAR_SPEED = 0.5;
    private static final String CMD_VEL = "cmd_vel";
    private static final String SMOOTHER_CMD_VEL = "smoother_cmd_vel";

    private double maxLinearSpeed; //max linear speed << for translate
    private double maxAngularSpeed; //max angular speed  << for rotate
    private Twist currentVelocityCommand;
    private Publisher<Twist> publisher;
    private String topicName;

    /**
     * isSmoother picks the topic. onStart reads topicName when it creates the publisher, so the
     * topic is fixed from then on.
     */
    public DashgoPublisher(boolean isSmoother) {
        if(isSmoother) topicName = SMOOTHER_CMD_VEL;
        else topicName = CMD_VEL;
        maxLinearSpeed = MAX_LINEAR_SPEED;
        maxAngularSpeed = MAX_ANGULAR_SPEED;
    }

    public void setMaxAngularSpeed(double maxAngularSpeed) {
        this.maxAngularSpeed = maxAngularSpeed;
    }

    public void setMaxLinearSpeed(double maxLinearSpeed) {
        this.maxLinearSpeed = maxLinearSpeed;
    }

    /**
     * @param linearX linear velocity of x
     * @param linearY linear velocity of y
     * @param angularZ angular velocity of z
     */
    public void publishVelocity(double linearX, double linearY, double angularZ){
        // Example: with a maximum linear speed of 0.2, an input linearX of 0.5 is published as
        // 0.1.
        linearX = linearX * maxLinearSpeed;
        linearY = linearY * maxLinearSpeed;
        angularZ = angularZ * maxAngularSpeed;
        currentVelocityCommand.getLinear().setX(linearX);
        // Linear y and angular z are negated. With a maximum angular speed of 0.5, an input
        // angularZ of 1.0 is published as -0.5.
        currentVelocityCommand.getLinear().setY(-linearY);
        // The components this class does not drive are set to zero on every call, so a value set
        // earlier in the reused message cannot stay in effect.
        currentVelocityCommand.getLinear().setZ(0);
        currentVelocityCommand.getAngular().setX(0);
        currentVelocityCommand.getAngular().setY(0);
        currentVelocityCommand.getAngular().setZ(-angularZ);
        // The same message object goes out on every call. publisher and currentVelocityCommand are
        // null until onStart, so an earlier call throws NullPointerException.
        publisher.publish(currentVelocityCommand);
    }

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of("ixtator/dashgo_control_publisher");
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        publisher = connectedNode.newPublisher(topicName, Twist._TYPE);
        currentVelocityCommand = publisher.newMessage();
        // The new, unset message is published once as soon as the node starts.
        publisher.publish(currentVelocityCommand);
    }

    @Override
    public void onShutdown(Node node) {
        // This needs onStart to have run, because publisher is null before that.
        publisher.shutdown();
    }

    @Override
    public void onShutdownComplete(Node node) {

    }

    @Override
    public void onError(Node node, Throwable throwable) {

    }
}
