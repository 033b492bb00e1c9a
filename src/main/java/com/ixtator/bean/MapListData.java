/*
 * Mutable holder for one map entry: a name, a time string, a checked flag and an integer id, each
 * with its own getter and setter.
 */
package com.ixtator.bean;

public class MapListData {
    private String mapName = null;
    private String mapTime = null;
    private boolean isChecked = false;
    /**
     * Stays 0 until setId is called, since ints default to zero.
     */
    private int id;

    public String getMapName() {
        return mapName;
    }

    public void setMapName(String mapName) {
        this.mapName = mapName;
    }

    public String getMapTime() {
        return mapTime;
    }

    public void setMapTime(String mapTime) {
        this.mapTime = mapTime;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * The setter is named setIsChecked while the getter is isChecked.
     */
    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Name and time print inside single quotes, and unset ones print as null.
        return "MapListData{" +
                "mapName='" + mapName + '\'' +
                ", mapTime='" + mapTime + '\'' +
                ", isChecked=" + isChecked +
                ", id=" + id +
                '}';
    }
}
