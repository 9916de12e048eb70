package heise.model.json.wrapper;

/**
 * Implemented by classes that only wrap a parsed payload; {@link #unwrap()} returns that payload.
 */
public interface Wrapper<T> {
	/**
	 * The JSON wrappers here may return null, while the XML ones return an empty list instead.
	 */
	T unwrap();
}
