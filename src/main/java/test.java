import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class test {

    public static final double EPSILON = 0.0001;

    private double direction;

    public void turn(double angle) {
        boolean t = isValidDirection(angle);
		// Throws only with JVM assertions enabled (-ea); otherwise the test's expected
		// AssertionError never arrives.
		assert t : "invalid";
    }
    private boolean isValidDouble(double number){
		final Double myDouble = new Double(number);
		return ! myDouble.isNaN();
	}
	
	/**
	 * Normalize the given angle to the range [0, 2*PI].
	 * 
	 * @param angle
	 *        The new direction.
	 */
	public void setDirection(double angle){
		double orientation;
		if (angle >= 0)
			orientation = angle % (2 * Math.PI);
		else
			orientation = (2 * Math.PI + (angle % (2 * Math.PI)));
		assert isValidDirection(orientation);
		direction = orientation;
	}

	/**
	 * Check whether the given direction is valid or not.
	 * 
	 * @param direction
	 *        The direction to check.
	 */
	public boolean isValidDirection(double direction){
		return (direction >= 0) && (direction <= 2 * Math.PI) &&isValidDouble(direction) && (direction != Double.POSITIVE_INFINITY)
				&& (direction != Double.NEGATIVE_INFINITY);
	}

    @Test(expected = AssertionError.class)
    public void turnIllegalCaseNaN() {
        turn(Double.NaN);
    }

    @Test
    public void setDirectionNegativeAngle() {
        setDirection(-Math.PI / 2);
        assertEquals(3 * Math.PI / 2, direction, EPSILON);
    }

}
