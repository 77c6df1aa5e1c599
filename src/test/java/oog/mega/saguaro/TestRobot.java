/*
 * An AdvancedRobot outside any battle whose getters return public fields the test sets, so code
 * that reads position, heading, velocity, energy and time can run directly; the field is always
 * 800 by 600.
 */
package oog.mega.saguaro;

import robocode.AdvancedRobot;

/** A robot outside any battle whose state the test sets. */
public class TestRobot extends AdvancedRobot {
    public double x = 400;
    public double y = 150;
    public double heading;
    public double velocity;
    public double energy = 100;
    public long time;

    @Override public double getX() { return x; }
    @Override public double getY() { return y; }
    @Override public double getHeadingRadians() { return heading; }
    @Override public double getVelocity() { return velocity; }
    @Override public double getEnergy() { return energy; }
    @Override public long getTime() { return time; }
    @Override public double getBattleFieldWidth() { return 800; }
    @Override public double getBattleFieldHeight() { return 600; }
}
