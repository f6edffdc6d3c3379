/*
 * Runs an on-screen button whose hit box comes from its animation's first frame and whose state
 * follows touch and key input. The constructor reads the box from part data, mirrors it by
 * orientation and applies the offset. update turns the gesture, pointer and held keys into a state
 * from 0 to 4, and applyFrame shows the sequence mapped to that state. A new state holds until
 * animation.update() returns true or the animation has one frame.
 */
package unnamed;

public final class TouchButton
{
    /**
     * Indexed by state; mirrored buttons use the first table and the others use the second.
     */
    private static final int[] MIRRORED_SEQUENCES;
    private static final int[] PLAIN_SEQUENCES;
    /**
     * One stack shared by every button and used only in the constructor, so buttons must not be
     * built concurrently.
     */
    private static IntStack SCRATCH;
    private AnimPlayer animation;
    private int state;
    private int[] bounds;
    private int[] keys;
    private int orientation;
    private boolean mirrored;
    private int offsetX;
    private int offsetY;
    private boolean dirty;
    
    static {
        MIRRORED_SEQUENCES = new int[] { 0, 1, 0, 2, 3 };
        PLAIN_SEQUENCES = new int[] { 0, 1, 1, 1, 2 };
        TouchButton.SCRATCH = new IntStack();
    }
    
    public TouchButton(final boolean mirrored, final int[] keys, final String animName, final int orientation) {
        this.bounds = new int[4];
        this.mirrored = mirrored;
        this.keys = keys;
        this.state = 0;
        (this.animation = new AnimPlayer(animName, true)).setSequence(0);
        TouchButton.SCRATCH.size = 0;
        Animation.load(this.animation.animName).drawPartsWithEvents(TouchButton.SCRATCH, 0, 0);
        // Elements 1 to 4 of the scratch output become the box's x, y, width and height.
        for (int index = 1; index < 5; ++index) {
            this.bounds[index - 1] = TouchButton.SCRATCH.data[index];
        }
        final int boxX = this.bounds[0];
        final int boxY = this.bounds[1];
        // Case 2 falls through into case 6, so orientation 2 mirrors both axes. A box at x -10
        // with width 30 under orientation 4 moves to 10 - 30 = -20.
        switch (orientation) {
            case 2: {
                this.bounds[0] = -boxX - this.bounds[2];
            }
            case 6: {
                this.bounds[1] = -boxY - this.bounds[3];
                break;
            }
            case 4: {
                this.bounds[0] = -boxX - this.bounds[2];
                break;
            }
        }
        this.setOffset(this.offsetX, this.offsetY);
        this.orientation = orientation;
    }
    
    /**
     * State 4 is returned untouched by update until setActive(true) resets the state to 0.
     */
    public final void setActive(final boolean active) {
        if (active) {
            this.state = 0;
        }
        else {
            this.state = 4;
        }
        this.applyFrame();
    }
    
    /**
     * Removes the old offset before adding the new one. For example, x -20 with offset 100 is 80,
     * and changing the offset to 50 gives 80 - 100 + 50 = 30.
     */
    public final void setOffset(final int x, final int y) {
        this.bounds[0] -= this.offsetX;
        this.bounds[1] -= this.offsetY;
        this.offsetX = x;
        this.offsetY = y;
        this.bounds[0] += this.offsetX;
        this.bounds[1] += this.offsetY;
    }
    
    public final void render() {
        DrawCommands.drawChildren(Animation.load(this.animation.animName), this.animation.sequence, -1, this.animation.frameIndex, this.offsetX, this.offsetY, this.orientation, this.animation.params);
    }
    
    /**
     * With no gesture, a settled button goes from 1 to 3 and otherwise to 0. A gesture in state 0
     * needs the pointer inside the plain box and gives 1 when mirrored, 3 if not. In other states
     * the widened box chooses between 1 and 2. Held keys act only on state 0, giving 3 when
     * mirrored and 1 if not.
     */
    public final int update() {
        final int gesture = TouchState.getGesture();
        if (this.animation.update() || this.animation.frameTotal == 1) {
            this.dirty = false;
        }
        if (this.state == 4) {
            return this.state;
        }
        if (gesture == 0) {
            if (!this.dirty) {
                if (this.state == 1) {
                    this.state = 3;
                }
                else {
                    this.state = 0;
                }
            }
        }
        else if (this.state == 0) {
            if (this.hitTest(false)) {
                this.state = (this.mirrored ? 1 : 3);
            }
        }
        else if (this.hitTest(true)) {
            this.state = 1;
        }
        else {
            this.state = 2;
        }
        if (this.keys != null && this.state == 0) {
            for (int index = 0; index < this.keys.length; ++index) {
                if (KeyMapping.isHeld(this.keys[index])) {
                    this.state = (this.mirrored ? 3 : 1);
                }
            }
        }
        this.applyFrame();
        return this.state;
    }
    
    // with a margin, the hit area grows by half its size on each side
    private boolean hitTest(final boolean withMargin) {
        // The bounds are exclusive: for x 10 and width 40, the pointer must be from 11 to 49, or
        // from -9 to 69 with a margin of 20.
        final int marginX = withMargin ? (this.bounds[2] / 2) : 0;
        final int marginY = withMargin ? (this.bounds[3] / 2) : 0;
        final int pointerX = TouchState.getPointerX();
        final int pointerY = TouchState.getPointerY();
        return pointerX > this.bounds[0] - marginX && pointerX < this.bounds[0] + this.bounds[2] + marginX && pointerY > this.bounds[1] - marginY && pointerY < this.bounds[1] + this.bounds[3] + marginY;
    }
    
    /**
     * Returns the live array, so a caller's changes move the hit box.
     */
    public final int[] getBounds() {
        return this.bounds;
    }
    
    /**
     * Switches sequence only when it differs, so a running animation is not restarted, but always
     * sets dirty, so update keeps the state until the animation reports true.
     */
    private void applyFrame() {
        if (this.mirrored) {
            if (this.animation.sequence != TouchButton.MIRRORED_SEQUENCES[this.state]) {
                this.animation.setSequence(TouchButton.MIRRORED_SEQUENCES[this.state]);
            }
        }
        else if (this.animation.sequence != TouchButton.PLAIN_SEQUENCES[this.state]) {
            this.animation.setSequence(TouchButton.PLAIN_SEQUENCES[this.state]);
        }
        this.dirty = true;
    }
}
