package unnamed;

/**
 * Marker: an object that supplies an image.
 */
public interface ImageSource
{
}
