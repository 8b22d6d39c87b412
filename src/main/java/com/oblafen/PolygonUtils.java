/*
 * containsPoint is true when pt lies within TOLERANCE of any of the camera's polylines, as judged
 * by RouteProximity.isNearPath. A camera with null or empty polylines never contains a point.
 * TOLERANCE is a mutable static, so changing it affects every caller.
 */
package com.oblafen;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;

public final class PolygonUtils {
	public static final String EMPTY = new String();
	public static double TOLERANCE = 10;
	
	public static boolean containsPoint(RadarCamera camera, GeoPoint pt) {
		ArrayList polylines = camera.getPolylines();
		if (polylines != null) {
			for (Object pl : polylines) {		
				if (RouteProximity.isNearPath(pt, (ArrayList) pl, true, TOLERANCE))
					return true;
			}				
		}
		return false;						
	}	
}
