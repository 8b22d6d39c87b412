/*
 * Decides whether a point lies within a distance of a polyline. findFirstHitIndex walks
 * consecutive vertex pairs. For great-circle segments it uses haversine tests in
 * segmentWithinRadius. For rhumb-line segments it projects to Mercator, finds the nearest point on
 * the segment and measures the great-circle distance from there. Distances stay in haversine form,
 * so no arccos is needed. isNearPath always treats the path as open.
 */
package com.oblafen;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class RouteProximity {

    public RouteProximity() {
        super();
    }

    /**
     * True when some segment of the polyline passes within rangeMeters of p. geodesic selects
     * great-circle segments; otherwise rhumb lines are tested.
     */
    public static boolean isNearPath(GeoPoint p, List<GeoPoint> vertList, boolean geodesic, double rangeMeters) {
        // With closed false, no edge from the last vertex back to the first is tested.
        return RouteProximity.hasIntersection(p, vertList, false, geodesic, rangeMeters);
    }

    private static boolean hasIntersection(GeoPoint p, List<GeoPoint> vertList, boolean closed, boolean geodesic, double rangeMeters) {
        boolean result;
        if(RouteProximity.findFirstHitIndex(p, vertList, closed, geodesic, rangeMeters) >= 0) {
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    // Index of the first segment lying within range of the point, or -1 if there is none.
    private static int findFirstHitIndex(GeoPoint p, List<GeoPoint> vertList, boolean closed, boolean geodesic, double rangeMeters) {
        // An empty list never matches; a single vertex is tested as a zero-length segment.
        int vertexCount = vertList.size();
        if(vertexCount == 0) {
            return -1;
        }

        // range as an angle on the earth's mean radius
        double rangeRadians = rangeMeters / 6371009;
        // Compared in haversine space: 1000 m gives about 1.57e-4 rad and a haversine of about
        // 6.2e-9.
        double rangeHav = GeoMath.hav(rangeRadians);
        // px holds the point's latitude and py its longitude, in radians.
        double px = Math.toRadians(p.getLatitude());
        double py = Math.toRadians(p.getLongitude());
        // With closed the walk starts from the last vertex, so the closing edge is checked first;
        // otherwise the first pair is vertex 0 with itself, a zero-length segment.
        GeoPoint firstVertex = vertList.get(!closed ? 0 : vertexCount - 1);
        double prevx = Math.toRadians(firstVertex.getLatitude());
        double prevy = Math.toRadians(firstVertex.getLongitude());
        int index = 0;
        if(geodesic) {
            // great-circle segments
            for(GeoPoint vertex : vertList) {
                double vertexx = Math.toRadians(vertex.getLatitude());
                double vertexy = Math.toRadians(vertex.getLongitude());
                if(RouteProximity.segmentWithinRadius(prevx, prevy, vertexx, vertexy, px, py, rangeHav)) {
                    // index counts the segment's end vertex, so index - 1 is its start; max(0, …)
                    // maps the zero-length first pair to 0.
                    return Math.max(0, index - 1);
                }

                ++index;
                prevy = vertexy;
                prevx = vertexx;
            }
        }
        else {
            // rhumb-line segments, checked in Mercator projection
            double minLat = px - rangeRadians;
            double maxLat = px + rangeRadians;
            double prevLatMercator = GeoMath.mercatorY(prevx);
            double pxMercator = GeoMath.mercatorY(px);
            double[] offLon = new double[3];
            for(GeoPoint vertex2 : vertList) {
                double latb = Math.toRadians(vertex2.getLatitude());
                double latBMercator = GeoMath.mercatorY(latb);
                double lonb = Math.toRadians(vertex2.getLongitude());
                if(Math.max(prevx, latb) >= minLat && Math.min(prevx, latb) <= maxLat) {
                    // Wrapping makes a segment that crosses the antimeridian take the short way:
                    // 179° to -179° gives +2°, not -358°.
                    double dLon = GeoMath.wrapTo(lonb - prevy, -Math.PI, Math.PI);
                    double pLon = GeoMath.wrapTo(py - prevy, -Math.PI, Math.PI);
                    // The point's longitude is also tried shifted by ±2π, so a point just across
                    // the seam is still compared with its near side.
                    offLon[0] = pLon;
                    offLon[1] = pLon + 2 * Math.PI;
                    offLon[2] = pLon - 2 * Math.PI;
                    for(double lon : offLon) {
                        double vT = latBMercator - prevLatMercator;
                        double normSquared = dLon * dLon + vT * vT;
                        double t;
                        if(normSquared <= 0) {
                            t = 0;
                        }
                        else {
                            // t is the point's projection onto the segment in the (longitude,
                            // Mercator y) plane, clamped to [0, 1]. A zero-length segment uses t =
                            // 0, its start vertex.
                            t = GeoMath.clamp((lon * dLon + (pxMercator - prevLatMercator) * vT) / normSquared, 0.0, 1.0);
                        }

                        double lonOffset = t * dLon;
                        // Converts the nearest projected point back to a latitude; its longitude
                        // offset from the point is lon - lonOffset.
                        double sphM = GeoMath.mercatorToLatitude(t * vT + prevLatMercator);
                        if(GeoMath.greatCircleHav(px, sphM, lon - lonOffset) < rangeHav) {
                            return Math.max(0, index - 1);
                        }
                    }
                }

                // The end vertex becomes the start of the next segment.
                prevLatMercator = latBMercator;
                ++index;
                prevy = lonb;
                prevx = latb;
            }
        }

        return -1;
    }

    /**
     * Returns the normalised cross product of the vectors from a to p and from a to b, each built
     * from sine and haversine terms. The result is in [-1, 1], and its sign tells which side of
     * the segment p lies on. It returns 1 when either vector is zero.
     */
    private static double crossSideDistance(double aPhi, double aLam, double bPhi, double bLam, double pPhi, double pLam) {
        double sinAPhi = Math.sin(aPhi);
        double cosBPhi = Math.cos(bPhi);
        double cosPPhi = Math.cos(pPhi);
        double pLamDiff = pLam - aLam;
        double bLamDiff = bLam - aLam;
        double pX = Math.sin(pLamDiff) * cosPPhi;
        double bX = Math.sin(bLamDiff) * cosBPhi;
        double pY = cosPPhi * (2 * sinAPhi) * GeoMath.hav(pLamDiff) + Math.sin(pPhi - aPhi);
        double bY = sinAPhi * 2 * cosBPhi * GeoMath.hav(bLamDiff) + Math.sin(bPhi - aPhi);
        double norm2 = (pX * pX + pY * pY) * (bX * bX + bY * bY);
        if(norm2 <= 0) {
            return 1;
        }

        return (bY * pX - pY * bX) / Math.sqrt(norm2);
    }

    /**
     * Accepts first if either end is within range. Otherwise it forms the haversine of the
     * cross-track distance, from crossSideDistance times the sine of the a–p distance, and rejects
     * if that exceeds the range. maxHav is the spherical Pythagoras haversine, h_ab + h_xt -
     * 2·h_ab·h_xt. An end point farther than maxHav means the foot of the perpendicular falls
     * outside the segment. When havAB is 0.74 or more, havDistanceDiff makes the final decision.
     */
    private static boolean segmentWithinRadius(double aPhi, double aLam, double bPhi, double bLam, double pPhi, double pLam, double rangeHaversin) {
        boolean surelyInRadius;
        double pHavA = GeoMath.greatCircleHav(aPhi, pPhi, aLam - pLam);
        if(pHavA <= rangeHaversin) {
            surelyInRadius = true;
        }
        else {
            double pHavB = GeoMath.greatCircleHav(bPhi, pPhi, bLam - pLam);
            if(pHavB <= rangeHaversin) {
                surelyInRadius = true;
            }
            else {
                double havCrossTrack = GeoMath.arcHavApprox(RouteProximity.crossSideDistance(aPhi, aLam, bPhi, bLam, pPhi, pLam) * GeoMath.archav(pHavA));
                if(havCrossTrack > rangeHaversin) {
                    surelyInRadius = false;
                }
                else {
                    double havAB = GeoMath.greatCircleHav(aPhi, bPhi, aLam - bLam);
                    double maxHav = (1 - 2 * havAB) * havCrossTrack + havAB;
                    if(!(pHavA > maxHav) && !(pHavB > maxHav)) {
                        if(havAB < 0.74) {
                            surelyInRadius = true;
                        }
                        else {
                            double denominator = 1 - 2 * havCrossTrack;
                            surelyInRadius = GeoMath.havDistanceDiff((pHavA - havCrossTrack) / denominator, (pHavB - havCrossTrack) / denominator) > 0;
                        }
                    }
                    else {
                        surelyInRadius = false;
                    }
                }
            }
        }

        return surelyInRadius;
    }
}
