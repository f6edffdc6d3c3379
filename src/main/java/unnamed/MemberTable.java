/*
 * Maps member names to their position in a comma-separated list, looking them up by
 * String.hashCode with a binary search. The constructor stores each trimmed name's hash beside its
 * original index and sorts both arrays together by hash. indexOf then searches the sorted hashes
 * and returns the stored index.
 */
package unnamed;

public final class MemberTable {
    public final String name;
    private int[] hashes;
    private byte[] order;

    public MemberTable(String name, String members) {
        // Splits on ", " whenever the list holds a space, otherwise on ","; e.g. "x, y" puts x at
        // 0 and y at 1.
        String[] split = Utils.split(members, members.indexOf(" ") >= 0 ? ", " : ",");
        hashes = new int[split.length];
        order = new byte[split.length];

        for (int i = 0; i < split.length; i++) {
            hashes[i] = split[i].trim().hashCode();
            order[i] = (byte) i;
        }

        int length = split.length;

        // Exchange sort that swaps order along with hashes, so each hash keeps its original index.
        for (int i = 0; i < length - 1; i++) {
            for (int j = i + 1; j < length; j++) {
                int left = i;
                int right = j;

                if (hashes[left] > hashes[right]) {
                    int hashTmp = hashes[left];
                    hashes[left] = hashes[right];
                    hashes[right] = hashTmp;
                    byte orderTmp = order[left];
                    order[left] = order[right];
                    order[right] = orderTmp;
                }
            }
        }

        this.name = name;
    }

    /**
     * Throws ScriptException with code 4 when no hash matches; the argument is not trimmed.
     */
    public final int indexOf(String member) {
        int hash = member.hashCode();
        int start = 0;
        int end = hashes.length - 1;

        do {
            if (end < start) {
                throw new ScriptException(4, "Don't find member: " + member);
            }

            int mid = start + (end - start >> 1);
            int value = hashes[mid];

            if (hash == value) {
                return order[mid];
            } else if (hash > value) {
                start = mid + 1;
            } else {
                end = mid - 1;
            }
        } while (true);
    }

    /**
     * Compares against a String name, so a non-String argument fails the cast.
     */
    @Override
    public final boolean equals(Object other) {
        String otherName = (String) other;
        return name.equals(otherName);
    }
}
