/*
 * Reads a table of 9-short rows from a stream, charging its byte size (2 per short, so 4 rows give
 * 72) to the animation and MemoryManager.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

final class ShortIndexTable
{
    public short[] table;

    public int header;

    public ShortIndexTable(Animation ani, DataInputStream s) 
        throws IOException 
    {
        header = s.readShort();
        int size = s.readShort();

        // Rows of 9 shorts, sorted by their first value.
        table = new short[size * 9];
        int memSize = table.length << 1;
        
        Animation.addLength(ani, memSize);
        
        MemoryManager.allocate(memSize);
        for(int i = 0; i < table.length; ++i)
            table[i] = s.readShort();
    }

    /**
     * Relies on rows sorted by first value: with keys 2, 5 and 9, index 5 and index 7 both return
     * offset 9, index 20 returns 18, and index 1 returns -9.
     */
    public final int findIndex(int index)
    {
        int i;
        for(i = 0; i < table.length; i += 9)
        {
            if(this.table[i] == index)
            {
                return i;
            }
            if(this.table[i] <= index) continue;
            break;
        }
        return i - 9;
    }
}
