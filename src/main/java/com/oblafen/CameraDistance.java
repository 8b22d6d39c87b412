/*
 * Pairs a RadarCamera with a distance value; both are fixed in the constructor and read through
 * two getters.
 */
package com.oblafen;

public class CameraDistance
{
    private RadarCamera camera;
    private double distance;

    public CameraDistance(RadarCamera camera, double distance)
    {
        this.camera = camera;
        this.distance = distance;
    }

    public RadarCamera getCamera()
    {
        return camera;
    }

    public double getDistance()
    {
        return distance;
    }
}
