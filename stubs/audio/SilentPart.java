package audio;

import javax.sound.sampled.Control;
import javax.sound.sampled.LineListener;

/** STAND-IN for a sound card (see SilentMixerProvider): what its mixer and lines share, no controls. */
abstract class SilentPart {
    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("No controls");
    }

    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
