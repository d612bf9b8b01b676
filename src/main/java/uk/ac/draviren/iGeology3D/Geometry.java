/*
 * Provides vector helpers on three-element double arrays and a ray–triangle test built from them.
 * The helpers write their result into a caller-supplied out array. The test solves for the hit by
 * using barycentric coordinates scaled by a determinant. It returns the ray parameter of the hit,
 * or null when the ray misses or runs parallel to the triangle.
 */
package uk.ac.draviren.iGeology3D;

public final class Geometry {
    /**
     * The result t satisfies rayStart + t × rayDirection = hit point, measured in multiples of
     * rayDirection's length. Nothing checks the sign of t, so a hit behind rayStart comes back
     * negative.
     */
    public static Double rayTriangleDistance(
        double[] rayStart, double[] rayDirection,
        double[] vertA, double[] vertB, double[] vertC) {
        
        // Find edge vectors
        double[] edgeAB = new double[3];
        double[] edgeAC = new double[3];
        double[] tvec = new double[3];
        double[] pvec = new double[3];
        double[] qvec = new double[3];
        subtract(edgeAB, vertB, vertA);
        subtract(edgeAC, vertC, vertA);
        
        // Determinant of the ray/triangle system
        cross(pvec, rayDirection, edgeAC);
        double determinate = dot(edgeAB, pvec);
        
        // If |determinant| ≤ 0.000001, the ray is treated as parallel to the triangle's plane and
        // the method returns null. In this branch, a hit needs 0 ≤ u, 0 ≤ v and u + v ≤
        // determinant. For example, with determinant 2, u = 0.5 and v = 0.5 pass, giving
        // barycentric coordinates 0.25 and 0.25.
        if(determinate > 0.000001) {
            subtract(tvec, rayStart, vertA);
            
            // First barycentric coordinate, scaled by the determinant
            double u = dot(tvec, pvec);
            if(u < 0.0 || u > determinate)
                return null;
            
            cross(qvec, tvec, edgeAB);
            
            // Second barycentric coordinate, scaled by the determinant
            double v = dot(rayDirection, qvec);
            if (v < 0.0 || u + v > determinate)
                return null;
        }
        else if(determinate < -0.000001) {
            subtract(tvec, rayStart, vertA);
            
            double u = dot(tvec, pvec);
            if (u > 0.0 || u < determinate)
                return null;
            
            cross(qvec, tvec, edgeAB);
            
            double v = dot(rayDirection, qvec);
            if (v > 0.0 || u + v < determinate)
                return null;
        }
        else return null;
        
        // Hit: parameter of the hit point along the ray
        double invDeterminate = 1.0/determinate;
        
        return dot(edgeAC, qvec) * invDeterminate;
    }
    
    /**
     * out must be a different array from lhs and rhs. out[0] is written before lhs[0] and rhs[0]
     * are read for the later components.
     */
    public static void cross(double[] out, double[] lhs, double[] rhs) {
        out[0] = lhs[1] * rhs[2] - lhs[2] * rhs[1];
        out[1] = lhs[2] * rhs[0] - lhs[0] * rhs[2];
        out[2] = lhs[0] * rhs[1] - lhs[1] * rhs[0];
    }
    
    private static double dot(double[] lhs, double[] rhs) {
        return lhs[0] * rhs[0] + lhs[1] * rhs[1] + lhs[2] * rhs[2];
    }
    
    /**
     * Each component reads only its own index, so out may be the same array as either input.
     */
    private static void subtract(double[] out, double[] lhs, double[] rhs) {
        out[0] = lhs[0] - rhs[0];
        out[1] = lhs[1] - rhs[1];
        out[2] = lhs[2] - rhs[2];
    }
}
