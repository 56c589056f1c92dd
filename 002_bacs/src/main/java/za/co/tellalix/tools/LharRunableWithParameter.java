package za.co.tellalix.tools;

/**
 * A callback that takes any number of arguments.
 */
public interface LharRunableWithParameter {
	void run(Object... args);
}
