/*
 * A mutable point holding float x, y and z. The copy constructor copies the three fields, so later
 * changes to one point leave the other unchanged, and toString prints all three.
 */
package uk.ac.draviren.iGeology3D;

// A point within 3D space
public final class Point3 {

    // Constructors
    Point3() {
        x = 0.0f;
        y = 0.0f;
        z = 0.0f;
    }
    
    Point3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    Point3(Point3 copyFrom) {
        this.x = copyFrom.x;
        this.y = copyFrom.y;
        this.z = copyFrom.z;
    }
    
    public final String toString() {
        return "x: " + x + ", y: " + y + ", z: " + z;
    }

    // Variables
    
    public float x, y, z;
}
