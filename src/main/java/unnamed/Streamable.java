package unnamed;

/**
 * Marker: an object written to and read from streams.
 */
public interface Streamable
{
}
