/*
 * Lets an object expose and replace a long timestamp.
 */
package unnamed;

public interface Timestamped {
	long getTime();

	void setTime(long t);
}
