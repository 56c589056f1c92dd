/*
 * Seven coefficients a to g, held as public fields with no logic and all 0.0 until set.
 */
package za.co.tellalix.bacs.net.data.flowCoefs;

/**
 * The flow coefficients of one diffuser type and neck size.
 */
public class FlowCoefs {

	public double a;
	public double b;
	public double c;
	public double d;
	public double e;
	public double f;
	public double g;
}
