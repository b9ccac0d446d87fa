package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Compile-time stand-in for MMAPI's GUIControl (JSR-135), which the MicroEmulator jar lacks; not the real API.
 */
public interface GUIControl extends Control {
}
