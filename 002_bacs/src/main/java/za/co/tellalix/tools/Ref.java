package za.co.tellalix.tools;

/**
 * Holder for an out-parameter: the callee fills it with set(), the caller reads it with get().
 * The value is volatile, because callers poll holders that other threads fill.
 */
public class Ref<T> {
	private volatile T value;

	public Ref(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}
}
