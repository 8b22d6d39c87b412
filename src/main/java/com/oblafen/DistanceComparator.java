/*
 * Sorts CameraDistance objects by ascending distance; the GPSService passed in is kept but not
 * used by the comparison.
 */
package com.oblafen;

import java.util.Comparator;

class DistanceComparator implements Comparator {
	@Override
	public int compare(Object p1, Object p2) {
		// The casts throw ClassCastException for any element that is not a CameraDistance.
		return compareByDistance((CameraDistance) p1, (CameraDistance) p2);
	}

	public int compareByDistance(CameraDistance p1, CameraDistance p2) {
		// Uses explicit comparisons instead of subtraction; a NaN distance is neither less nor
		// greater, so it compares as equal (0) to everything.
		return (p1.getDistance() < p2.getDistance()) ? -1
				: (p1.getDistance() > p2.getDistance()) ? 1 : 0;
	}

	final GPSService service;

	DistanceComparator(GPSService gpsservice) {
		this.service = gpsservice;
	}
}
