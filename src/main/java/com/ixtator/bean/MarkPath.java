package com.ixtator.bean;

import java.util.List;

/**
 * A named route: its mark poses are driven in list order.
 */
public class MarkPath {
    private String name;
    private List<MarkPose> markPoses;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MarkPose> getMarkPoses() {
        return markPoses;
    }

    public void setMarkPoses(List<MarkPose> markPoses) {
        this.markPoses = markPoses;
    }
}
