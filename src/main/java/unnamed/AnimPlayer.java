package unnamed;

public final class AnimPlayer {
	public String animName;
	public ObjectList params;
	private boolean paused;
	private boolean looping;
	public int sequence;
	public int frameTotal;
	public int frameIndex;
	public boolean finished;

	/**
	 * With preLoadAll, events of every sequence run without params, loading linked animations and
	 * sprites up front.
	 */
	public AnimPlayer(final String animName, final boolean preLoadAll) {
		this.animName = animName;
		if (preLoadAll) {
			final Animation anim = Animation.load(animName);
			final int sequences = anim.getSequenceCount();
			for (int i = 0; i < sequences; i++) {
				anim.runEvents(i, null);
			}
		}
	}

	public final Animation getAnimation() {
		return Animation.load(animName);
	}

	public final void addParam(final String key, final String value) {
		if (params == null) {
			params = new ObjectList(4);
		}
		params.add(key);
		params.add(value);
	}

	public final void clearParams() {
		this.params = null;
	}

	/**
	 * Restarts at frame 0 and sets the flag that lets update() advance; setFrameIndex clears it,
	 * so frames then stay where set.
	 */
	public final void setSequence(final int sequence) {
		this.sequence = sequence;
		final Animation anim = Animation.load(animName);
		anim.runEvents(sequence, params);
		this.looping = anim.isLooping(sequence);
		this.frameTotal = anim.getFrameCount(sequence);
		this.frameIndex = 0;
		this.paused = true;
	}

	public final void applyParams() {
		final Animation anim = Animation.load(animName);
		anim.runEvents(sequence, params);
	}

	public final void setFrameIndex(final int frameIndex) {
		this.paused = false;
		this.frameIndex = frameIndex;
	}

	public final boolean update() {
		// Reset each call, so finished is true only on calls made at or past the end.
		finished = false;
		if (paused) {
			if (++frameIndex >= frameTotal) {
				if (looping) {
					// A looping single-frame sequence is never wrapped back.
					if (frameTotal > 1) {
						frameIndex = 0;
					}
				} else {
					finished = true;
				}
			}
		}
		return finished;
	}
}
