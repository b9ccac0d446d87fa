package unnamed;

/**
 * Slot counts of a ValueStore, per value type.
 */
public interface ValueSlotCounts
{
	/** Number of String slots. */
	byte stringSlotCount();

	/** Number of int slots. */
	byte intSlotCount();

	/** Number of long slots. */
	byte longSlotCount();

	/** Number of byte slots. */
	byte byteSlotCount();

	/** Number of boolean slots. */
	byte boolSlotCount();

	/** Number of Object slots. */
	byte objectSlotCount();
}
