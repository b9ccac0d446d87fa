package unnamed;

/**
 * Slot counts of a ValueStore, per value type.
 */
public interface TypeCodes
{
	/** Number of String slots. */
	byte getTypeRequest();

	/** Number of int slots. */
	byte getTypeResponse();

	/** Number of long slots. */
	byte getTypeError();

	/** Number of byte slots. */
	byte getTypeEvent();

	/** Number of boolean slots. */
	byte getTypeNotify();

	/** Number of Object slots. */
	byte getTypeNone();
}
