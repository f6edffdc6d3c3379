/*
 * Parses one sprite set from a stream in a fixed order. First comes a count of groups, each a
 * counted row of ShortIndexTable entries read by their own constructor. Then follow four bound
 * shorts, a looping flag, the frame count and two counted short lists. Nothing is tagged, so the
 * field order must match the file exactly.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class SpriteSetData {
    public ShortIndexTable[][] groups;
    public short[] bounds;
    public boolean looping;
    public short[] frameIndices;
    public short[] extraIndices;
    public int frameCount;

    public SpriteSetData(Animation animation, DataInputStream input) throws IOException {
        short groupCount = input.readShort();
        this.groups = new ShortIndexTable[groupCount][];

        int j;
        for (int i = 0; i < groupCount; i++) {
            this.groups[i] = new ShortIndexTable[input.readShort()];

            ShortIndexTable[] row;
            for (j = 0; j < (row = this.groups[i]).length; j++) {
                row[j] = new ShortIndexTable(animation, input);
            }
        }

        this.bounds = new short[4];

        for (j = 0; j < 4; j++) {
            this.bounds[j] = input.readShort();
        }

        this.looping = input.readBoolean();
        // frameCount is read separately from frameIndices and need not equal its length.
        this.frameCount = input.readShort();
        short frameIndexCount = input.readShort();
        this.frameIndices = new short[frameIndexCount];

        for (j = 0; j < frameIndexCount; j++) {
            this.frameIndices[j] = input.readShort();
        }

        short extraCount = input.readShort();
        this.extraIndices = new short[extraCount];

        for (j = 0; j < extraCount; j++) {
            this.extraIndices[j] = input.readShort();
        }

    }
}
