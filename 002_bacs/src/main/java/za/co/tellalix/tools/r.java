package za.co.tellalix.tools;

/**
 * Holder for an out-parameter: the callee fills it with s(), the caller reads it with g().
 * The value is volatile, because callers poll holders that other threads fill.
 */
public class r<T> {
	private volatile T value;

	public r(T value) {
		this.value = value;
	}

	public T g() {
		return value;
	}

	public void s(T value) {
		this.value = value;
	}
}
