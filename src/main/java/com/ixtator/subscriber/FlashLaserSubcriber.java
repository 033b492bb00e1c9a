/*
 * Subscribes to "scan" laser messages and keeps the latest ranges and scan geometry in fields that
 * the getters return. Each message overwrites all the fields. When angleMax exceeds pi, the ranges
 * are rebuilt with each half reversed and the angle limits are recentered to plus and minus half
 * of angleMax. Until the first message arrives, getScanRange returns null and the angle and range
 * getters return 0.
 */
package com.ixtator.subscriber;

import org.ros.message.MessageListener;
import org.ros.namespace.GraphName;
import org.ros.node.ConnectedNode;
import org.ros.node.Node;
import org.ros.node.NodeMain;
import org.ros.node.topic.Subscriber;

import sensor_msgs.LaserScan;

/**
 * 用于闪烁型的雷达订阅者 此订阅者获取雷达数据
 */
public class FlashLaserSubcriber implements NodeMain {
    private static final String TAG = FlashLaserSubcriber.class.getSimpleName();
    private String topicName;
    private Subscriber<LaserScan> laserScanSubscriber;
    private float[] scanDatas;
    private int flag = 0;

    private float angleMin;
    private float angleMax;
    private float angleIncrement;
    private float rangeMin;
    private float rangeMax;

    /**
     * Cleared while a message is being copied into the fields and set again afterward, so a
     * message arriving during that window is skipped.
     */
    private boolean isStart = true;

    public FlashLaserSubcriber() {
        topicName = "scan";
    }

    @Override
    public GraphName getDefaultNodeName() {
        return GraphName.of("ixtator/flash_lidar_subcriber");
    }

    @Override
    public void onStart(ConnectedNode connectedNode) {
        laserScanSubscriber = connectedNode.newSubscriber(topicName, "sensor_msgs/LaserScan");
        laserScanSubscriber.addMessageListener(new MessageListener<LaserScan>() {
            @Override
            public void onNewMessage(LaserScan laserScan) {
                if (isStart){
                    isStart = false;
                    // When angleMax is at most pi, the ranges are kept in the order the message
                    // gives them.
                    scanDatas = laserScan.getRanges();
                    angleMin = laserScan.getAngleMin();
                    angleMax = laserScan.getAngleMax();
                    angleIncrement = laserScan.getAngleIncrement();
                    rangeMin = laserScan.getRangeMin();
                    rangeMax = laserScan.getRangeMax();
                    if (angleMax > Math.PI){
                        // Runs only after angleMax has been read, because the recentering below
                        // depends on it.
                        calculateScanDatas(laserScan.getRanges());
                    }
                    isStart = true;
                }
            }
        });
    }

    /**
     * 计算原来的顺时针排序
     * @param datas
     */
    private void calculateScanDatas(float[] datas){
        int size= datas.length;
        int half = size / 2;

        // An odd-length input leaves the last slot at 0.0, since only 2 * half entries are
        // written.
        scanDatas = new float[size];
        for (int i = 0; i < half; i++) {
            // Each half is reversed in place: with size 4, [d0, d1, d2, d3] becomes [d1, d0, d3,
            // d2].
            scanDatas[i] = datas[half-i-1];
            scanDatas[i+half] = datas[size-i-1];
        }

        // The message's angleMin is discarded, so an angleMax of 2 pi becomes the range -pi to pi.
        angleMin = -angleMax / 2;
        angleMax = angleMax / 2;
    }

    @Override
    public void onShutdown(Node node) {
        // Requires onStart to have created the subscriber first.
        laserScanSubscriber.shutdown();
    }

    @Override
    public void onShutdownComplete(Node node) {

    }

    @Override
    public void onError(Node node, Throwable throwable) {

    }

    public float[] getScanRange() {
        return scanDatas;
    }

    public void shutdown() {
        laserScanSubscriber.shutdown();
    }

    public float getAngleMin() {
        return angleMin;
    }

    public float getAngleMax() {
        return angleMax;
    }

    public float getAngleIncrement() {
        return angleIncrement;
    }

    public float getRangeMin() {
        return rangeMin;
    }

    public float getRangleMax() {
        return rangeMax;
    }
}
