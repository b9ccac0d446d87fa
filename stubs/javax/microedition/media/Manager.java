/*
 * Stand-in for the phone's camera: MicroEmulator's MMAPI Manager (microemulator 2.0.4) with a camera added.
 * MicroEmulator has no camera (its Manager answers null for every locator); this copy of its Manager answers
 * "capture://video" with a CameraPlayer whose snapshots are the picture files of the folder that the system property
 * camera.dir names. Sounds and tones are played as MicroEmulator plays them.
 */
package javax.microedition.media;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";
    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    /** "capture://video": the camera, when camera.dir names its folder; nothing else (as in MicroEmulator). */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        String folder = System.getProperty("camera.dir");
        if ("capture://video".equals(locator) && folder != null) {
            return new CameraPlayer(new File(folder));
        }
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
