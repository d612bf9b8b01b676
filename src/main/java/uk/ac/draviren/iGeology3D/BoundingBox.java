/*
 * Holds a rectangle's four edges and orders them on construction so that west <= east and south <=
 * north.
 */
package uk.ac.draviren.iGeology3D;

/**
 * Represents a rectangular region given by its west, north, east and south edges.
 *
 */
public final class BoundingBox {

    public double west;
    public double north;
    public double east;
    public double south;
    
    BoundingBox(double west, double north, double east, double south) {
        this.west = west;
        this.north = north;
        this.east = east;
        this.south = south;
        // Swapped edges are put back in order. For example, (west 10, north 0, east 5, south 3)
        // becomes west 5, east 10, north 3, south 0.
        if(this.west > this.east) {
            double temp = this.east;
            this.east = this.west;
            this.west = temp;
        }
        if(this.south > this.north) {
            double temp = this.north;
            this.north = this.south;
            this.south = temp;
        }
    }
    
    @Override
    public final String toString() {
    	return "West: " + this.west + ", East: " + this.east + ", North: " + this.north + ", South: " + this.south;
    }
}
