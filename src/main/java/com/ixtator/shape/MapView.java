/*
 * Visualization view that sets up a passed-in view with one control layer and aims its camera at
 * the "map" frame. getListMapView must run before updateMapView or getControlLayer, because both
 * use the fields it stores.
 */
package com.ixtator.shape;

import android.content.Context;
import android.util.AttributeSet;

import com.ixtator.layer.ControlLayer;
import com.google.common.collect.Lists;

import org.ros.android.view.visualization.VisualizationView;
import org.ros.android.view.visualization.layer.Layer;

public class MapView extends VisualizationView {
    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private MapView mapView;
    private ControlLayer controlLayer;

    /**
     * Sets up the view given as the argument, which need not be this instance, and stores that
     * view and a new layer for later calls.
     */
    public MapView getListMapView(MapView mapView){
        this.mapView = mapView;
        controlLayer = new ControlLayer();
        mapView.onCreate(Lists.<Layer>newArrayList(controlLayer));
        mapView.getCamera().jumpToFrame("map");
        return mapView;
    }

    public void updateMapView() {
        mapView.getCamera().jumpToFrame("map");
    }

    public ControlLayer getControlLayer() {
        return controlLayer;
    }
}
