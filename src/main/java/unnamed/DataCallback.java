/*
 * Callback that receives a block of bytes once it is available.
 */
package unnamed;

public abstract interface DataCallback {
	public abstract void onData(byte[] data);
}
