package audio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * STAND-IN for a sound card: a Java Sound mixer provider whose mixer plays nothing. It is registered by
 * stubs/META-INF/services, so only a JVM that has the stubs folder on its class path (the tests, or a run
 * on a machine without a sound card, as the README says) uses it; a normal run uses the real device.
 */
public final class SilentMixerProvider extends MixerProvider {
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SilentMixer.INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != SilentMixer.INFO) {
            throw new IllegalArgumentException("Not this provider's mixer: " + info);
        }
        return SilentMixer.MIXER;
    }
}
