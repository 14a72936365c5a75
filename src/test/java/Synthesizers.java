import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * The tests' default synthesizer provider (named by the javax.sound.midi.Synthesizer property in
 * pom.xml): hands out the JDK's own synthesizers and keeps them, so that a game start can close
 * what earlier starts opened. MicroEmulator's MIDI player opens a synthesizer for every track,
 * even one that is not found, and never closes it; each keeps a thread rendering sound.
 */
public class Synthesizers extends MidiDeviceProvider {

    private static final List<MidiDevice> handedOut = new ArrayList<MidiDevice>();
    private static MidiDeviceProvider jdk;

    private static synchronized MidiDeviceProvider jdk() {
        Iterator<MidiDeviceProvider> providers = ServiceLoader.load(MidiDeviceProvider.class).iterator();
        while (jdk == null && providers.hasNext()) {
            MidiDeviceProvider provider = providers.next();
            MidiDevice.Info[] infos = provider instanceof Synthesizers ? new MidiDevice.Info[0] : provider.getDeviceInfo();
            for (int i = 0; i < infos.length; i++) {
                if (provider.getDevice(infos[i]) instanceof Synthesizer) {
                    jdk = provider;
                }
            }
        }
        return jdk;
    }

    public MidiDevice.Info[] getDeviceInfo() {
        return jdk().getDeviceInfo();
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        MidiDevice device = jdk().getDevice(info);
        synchronized (handedOut) {
            handedOut.add(device);
        }
        return device;
    }

    /** Closes every synthesizer handed out so far. */
    static void closeAll() {
        synchronized (handedOut) {
            for (int i = 0; i < handedOut.size(); i++) {
                handedOut.get(i).close();
            }
            handedOut.clear();
        }
    }
}
