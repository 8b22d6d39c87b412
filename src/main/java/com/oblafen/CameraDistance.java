package com.oblafen;

/**
 * Pairs a camera with a distance; neither changes after construction.
 */
public class CameraDistance
{
    private Camera camera;
    private double distance;

    public CameraDistance(Camera camera, double distance)
    {
        this.camera = camera;
        this.distance = distance;
    }

    public Camera getCamera()
    {
        return camera;
    }

    public double getDistance()
    {
        return distance;
    }
}
