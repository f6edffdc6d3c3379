package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Actors sort top to bottom, then left to right, and compare equal by typeId alone.
 */
public final class Actor implements Sortable {
	public boolean visible = true;
	public int typeId;
	public AnimPlayer animPlayer;
	public String name;
	public int amount;
	public int x;
	public int y;
	public int depth;
	public ObjectList params;
	public short[] links;

	/**
	 * Reads must follow the record layout: type, kind flag, then either animation index and
	 * sequence or sprite index and amount, then x, y, depth, link count and links.
	 */
	public Actor(final DataInputStream dis, final String[] animationData,
			final String[] spriteData) throws IOException {
		typeId = dis.readShort();
		// 1 marks an animated actor
		if (dis.readShort() == 1) {
			animPlayer = new AnimPlayer(animationData[dis.readShort()], true);
			animPlayer.setSequence(dis.readShort());
		} else {
			name = spriteData[dis.readShort()];
			amount = dis.readShort();
		}
		x = dis.readShort();
		y = dis.readShort();
		depth = dis.readShort();
		links = new short[dis.readShort()];
		for (int i = 0; i < links.length; i++) {
			links[i] = dis.readShort();
		}
	}

	public Actor(final int id, final String resourceName,
			final int amountOrSequence, final int x, final int y,
			final int depth, final ObjectList params) {
		typeId = id;
		// Names ending in ".ae" are animations, and the value selects a sequence; anything else is
		// a sprite name with an amount.
		if (resourceName.endsWith(".ae")) {
			animPlayer = new AnimPlayer(resourceName, true);
			animPlayer.setSequence(amountOrSequence);
		} else {
			this.name = resourceName;
			this.amount = amountOrSequence;
		}
		this.params = params;
		this.x = x;
		this.y = y;
		this.depth = depth;
		// Built actors have no links, but an empty array rather than null.
		this.links = new short[0];
	}

	public final void setVisible(final boolean visible) {
		this.visible = visible;
	}

	/**
	 * Negative values are ignored in both modes.
	 */
	public final void setAmount(final int amount) {
		if (animPlayer != null) {
			if (amount >= 0) {
				animPlayer.setSequence(amount);
			}
		} else {
			if (amount >= 0) {
				this.amount = amount;
			}
		}
	}

	public final int getAmount() {
		// For animated actors the current sequence stands in for the amount.
		return animPlayer != null ? animPlayer.sequence : amount;
	}

	public final void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public final int compareTo(final Object other) {
		final Actor otherActor = ((Actor) other);
		if (y < otherActor.y) {
			return -1;
		}
		if (y > otherActor.y) {
			return 1;
		}
		if (x < otherActor.x) {
			return -1;
		}
		if (x > otherActor.x) {
			return 1;
		}
		return 0;
	}

	public final boolean equals(final Object other) {
		return ((Actor) other).typeId == typeId;
	}
}
