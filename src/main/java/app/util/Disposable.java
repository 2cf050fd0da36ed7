package app.util;

/** A resource that can be disposed. */
public interface Disposable {
	/**
	 * Releases the resources held by the implementing object.
	 */
	public void dispose ();
}
