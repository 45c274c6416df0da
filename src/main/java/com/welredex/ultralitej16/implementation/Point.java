/*
 * Immutable pair of double coordinates, fixed in the constructor and read back through two
 * getters.
 */
package com.welredex.ultralitej16.implementation;

final class Point {

    private double x_val;
    private double y_val;
    
    Point(double x, double y) {
        x_val = x;
        y_val = y;
    }

    double getX() {
        return x_val;
    }

    double getY() {
        return y_val;
    }
}
