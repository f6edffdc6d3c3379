package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Animations are cached by resource name, and MemoryManager can reclaim the cache.
 */
public final class Animation implements Resource {
	public static ObjectList sharedParams = new ObjectList();
	public static IntStack renderQueue = new IntStack();
	private static ResourceCache cache;

	static {
		MemoryManager.register(cache = new ResourceCache());
	}

	/**
	 * Every load marks the entry as used in the current frame tick.
	 */
	public static Animation load(final String resourceName) {
		Animation obj;
		if ((obj = (Animation) cache.find(resourceName)) == null) {
			cache.add(obj = new Animation(resourceName));
		}
		obj.lastUsedTick = GameCanvas.getFrameTick();
		return obj;
	}

	private String sourceName;
	private String[] linkedNames;
	private String[] partNames;
	private SpriteSetData[] sequences;
	private int byteSize;
	private int lastUsedTick;

	private static int[] scratchBox = new int[4];
	private static int[] scratchEffects = new int[10];
	private static int lastOffsetY = 0;
	private static int lastOffsetX = 0;

	private Animation(final String resourceName) {
		try {
			final DataInputStream dis = Utils.openResource(resourceName);
			// A leading int above 120 is rejected.
			if (dis.readInt() > 120) {
				throw new RuntimeException();
			}
			linkedNames = new String[dis.readShort()];
			for (int i = 0; i < linkedNames.length; i++) {
				linkedNames[i] = dis.readUTF();
				// Estimated cost of a linked name is 44 bytes plus 2 per character, e.g. 10
				// characters gives 64.
				final int size = 28 + (linkedNames[i].length() << 1) + 8 + 8;
				byteSize += size;
				MemoryManager.allocate(size);
			}
			partNames = new String[dis.readShort()];
			for (int i = 0; i < partNames.length; i++) {
				partNames[i] = dis.readUTF();
			}
			sequences = new SpriteSetData[dis.readShort()];
			for (int i = 0; i < sequences.length; i++) {
				sequences[i] = new SpriteSetData(this, dis);
			}
			// Set only after a full read; equals depends on it.
			sourceName = resourceName;
			dis.close();
		} catch (final Exception e) {
			e.printStackTrace();
			throw new ScriptException(1, "Don't load animation " + resourceName);
		}
	}

	/**
	 * Rows are 9 shorts: start frame, animation id, sequence, x and y offset, effect, frame shift,
	 * x and y speed. Negative ids select linked animation -id-1, 0 this animation, positive ids
	 * part -1.
	 */
	public final void drawParts(final IntStack array, final int sequence, final int frame) {
		for (int i = 0; i < sequences[sequence].groups.length; i++) {
			for (int t = sequences[sequence].groups[i].length - 1; t >= 0; --t) {
				int count = sequences[sequence].groups[i][t].header;
				// Non-looping or single-frame tracks clamp to their last frame; looping ones wrap,
				// e.g. count 4 and frame 6 gives 3 clamped or 2 wrapped.
				int frameIndex = ((!sequences[sequence].looping || (count <= 1)) ? Math.min(frame, count - 1) : (frame % count));
				int index = 0;
				if ((index = sequences[sequence].groups[i][t].findIndex(frameIndex)) >= 0) {
					final short[] table = sequences[sequence].groups[i][t].table;
					final short flags = table[index];
					final short animId = table[index + 1];
					final short animSeq = table[index + 2];
					if (animSeq >= 0) {
						// nested animations add their own parts
						if (animId <= 0) {
							if (animId != 0) {
								load(linkedNames[-animId - 1]).drawParts(array, animSeq,
										(sequences[sequence].looping && (count > 1) ? frameIndex : frame) + table[index + 6] - flags);
							} else {
								drawParts(array, animSeq,
										(sequences[sequence].looping && (count > 1) ? frameIndex : frame) + table[index + 6] - flags);
							}
						}
					}
				}
			}
		}
		int count = 0;
		int offset = 0;
		int groupType = 0;
		boolean found = false;
		while (offset < sequences[sequence].frameIndices.length) {
			// Each header packs the frame above bit 6 and a count in the low 6 bits, followed by
			// that many values, e.g. 0x83 is frame 2 with 3 values. Frames ascend, so the scan
			// stops once past.
			groupType = sequences[sequence].frameIndices[offset] >>> 6;
			count = sequences[sequence].frameIndices[offset] & 63;
			if (groupType > frame) {
				break;
			}
			if (groupType == frame) {
				found = true;
				break;
			}
			offset += count;
			++offset;
		}
		if (found) {
			for (int i = 0; i < count; ++i) {
				array.add(sequences[sequence].frameIndices[offset + i + 1]);
			}
		}
	}

	public final void drawPartsWithEvents(final IntStack array, final int sequence,
			final int frame) {
		for (int i = 0; i < sequences[sequence].groups.length; i++) {
			for (int t = sequences[sequence].groups[i].length - 1; t >= 0; --t) {
				int count = sequences[sequence].groups[i][t].header;
				int frameIndex = ((!sequences[sequence].looping || (count <= 1)) ? Math.min(frame, count - 1) : (frame % count));
				int index = 0;
				if ((index = sequences[sequence].groups[i][t].findIndex(frameIndex)) >= 0) {
					final short[] table = sequences[sequence].groups[i][t].table;
					final short flags = table[index];
					final short animId = table[index + 1];
					final short animSeq = table[index + 2];
					if (animSeq >= 0) {
						if (animId <= 0) {
							if (animId != 0) {
								load(linkedNames[-animId - 1]).drawPartsWithEvents(array, animSeq,
										(sequences[sequence].looping && (count > 1) ? frameIndex : frame) + table[index + 6] - flags);
							} else {
								drawPartsWithEvents(array, animSeq,
										(sequences[sequence].looping && (count > 1) ? frameIndex : frame) + table[index + 6] - flags);
							}
						}
					}
				}
			}
		}
		int frameIndex = 0;
		int frameCount = 0;
		int offset = 0;
		boolean found = false;
		while (offset < sequences[sequence].extraIndices.length) {
			// Here the frame sits above bit 10 and each entry is 5 values, e.g. 0x0C02 is frame 3
			// with 10 values.
			frameIndex = sequences[sequence].extraIndices[offset] >>> 10;
			frameCount = sequences[sequence].extraIndices[offset] & 63;
			if (frameIndex > frame) {
				break;
			}
			if (frameIndex == frame) {
				found = true;
				break;
			}
			offset += frameCount * 5;
			++offset;
		}
		if (found) {
			for (int i = 0; i < frameCount * 5; ++i) {
				array.add(sequences[sequence].extraIndices[offset + i + 1]);
			}
		}
	}

	public final void paint(final Graphics g, final int sequence, final int partId,
			final int frame, final int centerX, final int centerY, final int effect,
			final ObjectList params) {
		// scratchEffects[0] counts the stacked effects that follow it; the array is static, shared
		// by every paint.
		scratchEffects[0] = 0;
		if (effect != 0) {
			scratchEffects[++scratchEffects[0]] = effect;
		}
		paintInternal(g, sequence, partId, frame, centerX, centerY, effect, params);
	}

	private void paintInternal(final Graphics g, final int sequence, final int partId,
			final int frame, final int centerX, final int centerY, final int effect,
			final ObjectList params) {
		for (int i = 0; i < sequences[sequence].groups.length; i++)
		{
			// partId -1 paints every group.
			if ((partId != -1) && (i != partId)) {
				continue;
			}

			for (int t = sequences[sequence].groups[i].length - 1; t >= 0; --t) {
				int count = sequences[sequence].groups[i][t].header;
				int frameIndex = ((!sequences[sequence].looping || (count <= 1)) ? Math.min(frame, count - 1) : (frame % count));
				int index = 0;
				if ((index = sequences[sequence].groups[i][t].findIndex(frameIndex)) >= 0) {
					final short[] table = sequences[sequence].groups[i][t].table;
					final short flags = table[index];
					// Frames elapsed since the row's start frame, used to move the offset by the
					// row's speed.
					final int alpha = FixedMath.toFixed(frameIndex - flags);

					final short animId = table[index + 1];
					final short animSeq = table[index + 2];
					if (animSeq >= 0) {
						final int offsetX = table[index + 3];
						final int offsetY = table[index + 4];
						final short partEffect = table[index + 5];
						final short frameShift = table[index + 6];
						final int xSpeed = table[index + 7];
						final int ySpeed = table[index + 8];

						int relOffsetX = offsetX;
						int relOffsetY = offsetY;
						if (xSpeed != 0) {
							relOffsetX += FixedMath.fixedToInt(FixedMath
									.fixedMul(xSpeed << 6, alpha));
						}
						if (ySpeed != 0) {
							relOffsetY += FixedMath.fixedToInt(FixedMath
									.fixedMul(ySpeed << 6, alpha));
						}
						final int transform = Sprite.rotateDirection(scratchEffects, 0);
						// 0: as is, 2: both axes flipped, 4: x flipped, 6: y flipped; others keep the last offset
						switch (transform) {
						case 0:
							lastOffsetX = relOffsetX;
							lastOffsetY = relOffsetY;
							break;
						case 2:
							lastOffsetX = -relOffsetX;
							lastOffsetY = -relOffsetY;
							break;
						case 4:
							lastOffsetX = -relOffsetX;
							lastOffsetY = relOffsetY;
							break;
						case 6:
							lastOffsetX = relOffsetX;
							lastOffsetY = -relOffsetY;
							break;
						default:
							break;
						}

						if (animId <= 0) {
							final Animation anim = (animId != 0) ? load(resolveName(
									linkedNames[-animId - 1], params)) : this;
							// A looping multi-frame parent passes its wrapped frame; otherwise the
							// raw frame goes down.
							final int frameToPaint = (sequences[sequence].looping && (count > 1) ? frameIndex : frame);
							if (partEffect != 0) {
								// The part effect is pushed only for the nested call and popped
								// afterwards so sibling rows are unaffected.
								scratchEffects[++scratchEffects[0]] = partEffect;
								anim.paintInternal(g, animSeq, -1,
										frameToPaint - flags + frameShift,
										centerX + lastOffsetX, centerY + lastOffsetY,
										effect, params);
								--scratchEffects[0];
							} else {
								anim.paintInternal(g, animSeq, -1,
										frameToPaint - flags + frameShift,
										centerX + lastOffsetX, centerY + lastOffsetY,
										effect, params);
							}
						} else {
							// Sprite parts combine every stacked effect with their own.
							final int totalEffect = Sprite.rotateDirection(scratchEffects, partEffect);
							Sprite.load(resolveName(partNames[animId - 1],
									params)).draw(g, animSeq, centerX + lastOffsetX,
									centerY + lastOffsetY, totalEffect);
						}
					}
				}
			}
		}
	}

	/**
	 * Sequence -1 covers every sequence; sprites and linked animations are loaded with names
	 * resolved through params.
	 */
	public final void runEvents(final int sequence, final ObjectList params) {
		for (int i = 0; i < sequences.length; i++) {

			if (!(sequence == -1 || sequence == i)) {
				continue;
			}

			for (int j = 0; j < sequences[i].groups.length; j++)
			{
				final ShortIndexTable[] iTableItem = sequences[i].groups[j];
				for (int k = 0; k < iTableItem.length; k++) {
					final short[] data = iTableItem[k].table;
					for (int l = 0; l < data.length; l += 9) {
						final short big_num = data[l + 1];
						final short animSeq;
						if ((animSeq = data[l + 2]) >= 0) {
							if (big_num <= 0) {
								if (big_num != 0) {
									load(resolveName(linkedNames[-big_num - 1], params)).runEvents(animSeq, params);
								} else {
									runEvents(animSeq, params);
								}
							} else {
								Sprite.load(resolveName(partNames[big_num - 1], params));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Params are flat key/value pairs; the first matching key wins, otherwise the name is kept.
	 */
	private static String resolveName(final String name, final ObjectList params) {
		if ((params != null) && (params.size > 0)) {
			for (int i = 0; i < params.size; i += 2) {
				if (name.equals(params.items[i])) {
					return (String) params.items[i + 1];
				}
			}
		}
		return name;
	}
	
	public final int getLength(){
		return byteSize;
	}

	/**
	 * True only when the entry was not loaded during the current frame tick.
	 */
	public final boolean isLoaded() {
		return lastUsedTick < GameCanvas.getFrameTick();
	}

	public final void release() {
		partNames = null;
		linkedNames = null;
		sequences = null;
		byteSize = 0;
	}

	/**
	 * Compares the stored name with the argument as given, so a plain name String matches.
	 */
	public final boolean equals(final Object other) {
		return sourceName.equals(other);
	}

	public final int getSequenceCount() {
		return sequences.length;
	}

	public final int getFrameCount(final int sequence) {
		return sequences[sequence].frameCount;
	}

	public final boolean isLooping(final int sequence) {
		return sequences[sequence].looping;
	}

	/**
	 * Returns a shared array that the next call overwrites; copy it to keep the values.
	 */
	public final int[] getBounds(final int sequence) {
		final short[] temp = sequences[sequence].bounds;
		scratchBox[0] = temp[0];
		scratchBox[1] = temp[1];
		scratchBox[2] = temp[2];
		scratchBox[3] = temp[3];
		return scratchBox;
	}

	static int addLength(final Animation anim, final int size) {
		return anim.byteSize += size;
	}
}
