/*
 * Static spherical-geometry helpers used by route proximity checks: haversine forms of angles,
 * Mercator latitude conversions, clamping and range wrapping.
 */
package com.oblafen;

class GeoMath {
    GeoMath() {
        super();
    }

    /**
     * Turns a haversine h into the sine of its angle, since 1 - cos² = 4h(1 - h); h = 0.5 (90°)
     * gives 1.
     */
    static double archav(double a) {
        return 2 * Math.sqrt((1 - a) * a);
    }

    /**
     * Inverse of archav for angles up to 90°: given a sine it returns the haversine, e.g. 1 gives
     * 0.5.
     */
    static double arcHavApprox(double a) {
        return (a * a) / (Math.sqrt(1 - a * a) + 1) * 0.5;
    }

    static double clamp(double value, double min, double max) {
        double result;
        if(value < min) {
            result = min;
        }
        else if(value > max) {
            result = max;
        }
        else {
            result = value;
        }

        return result;
    }

    /**
     * Haversine of the central angle between (x1, x2-side longitude) points: hav(Δlat) +
     * hav(Δlon)·cos lat1·cos lat2, with the longitude difference passed as x2.
     */
    static double greatCircleHav(double x1, double y1, double x2) {
        return GeoMath.hav(x1 - y1) + GeoMath.hav(x2) * Math.cos(x1) * Math.cos(y1);
    }

    /**
     * sin²(a/2); π gives 1 and 0 gives 0.
     */
    static double hav(double a) {
        a = Math.sin(a * 0.5);
        return a * a;
    }

    static double havDistanceDiff(double x1, double x2) {
        double sqrt1 = Math.sqrt((1 - x1) * x1);
        double sqrt2 = Math.sqrt((1 - x2) * x2);
        return (sqrt1 + sqrt2 - (sqrt1 * x2 + sqrt2 * x1) * 2) * 2;
    }

    /**
     * Inverse of mercatorY; mercatorY(0) is 0, and latitudes near ±π/2 diverge.
     */
    static double mercatorToLatitude(double a) {
        return 2 * Math.atan(Math.exp(a)) - Math.PI / 2;
    }

    static double mercatorY(double lat) {
        return Math.log(Math.tan(Math.PI / 4 + 0.5 * lat));
    }

    /**
     * Result lies in [0, n) for positive n even when a is negative: mod(-1, 360) is 359.
     */
    static double mod(double a, double n) {
        return (a % n + n) % n;
    }

    // values already inside [min, max) are returned unchanged
    static double wrapTo(double value, double min, double max) {
        double result;
        if(value >= min && value < max) {
            result = value;
        }
        else {
            // Shifts by whole periods: wrapTo(4, -π, π) gives 4 - 2π ≈ -2.28.
            result = GeoMath.mod(value - min, max - min) + min;
        }

        return result;
    }
}
