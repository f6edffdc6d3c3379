/*
 * Keeps the four most recent messages, each prefixed with a running number starting at 1000. Each
 * message is echoed to standard output, and the kept lines are drawn top down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Log {
    private static StringBuffer buffer = new StringBuffer();
    private static LinkedList lines = new LinkedList();
    private static int sequence = 1000;
    private static int maxLines = 4;

    public static void log(String message) {
        buffer.setLength(0);
        buffer.append(sequence).append(':').append(message);
        String text = buffer.toString();
        System.out.println(text);
        if (lines.size >= maxLines)
            lines.removeFirst();
        lines.add(text);
        sequence++;
    }

    public static void drawLog(Graphics g, BitmapFont font) {
        // Rows are spaced two pixels beyond the font size and start at x 2.
        int lineHeight = BitmapFont.getFontSize() + 2;
        for (int i = 0; i < lines.size; i++)
            font.drawString((String) lines.getValueAt(i), g, 2, i * lineHeight, 0);
    }
}
