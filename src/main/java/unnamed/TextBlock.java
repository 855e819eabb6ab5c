package unnamed;

/**
 * A piece of text as the bitmap-font text engine (TextRenderer) draws it. Blocks are values:
 * append and substring return new blocks and leave the receiver as it was. Only TextRenderer
 * refills a block, when it hands out a text slot.
 */
public final class TextBlock {

    char[] chars;

    public short length;

    /** 0 for an empty block, 1 for a block that holds text. */
    public int kind;

    public TextBlock() {
        this("");
    }

    public TextBlock(String text) {
        this(text.toCharArray(), text.length());
    }

    TextBlock(char[] chars, int length) {
        this.chars = chars;
        this.length = (short) length;
        this.kind = length == 0 ? 0 : 1;
    }

    public final TextBlock append(TextBlock text) {
        char[] c = new char[length + text.length];

        System.arraycopy(chars, 0, c, 0, length);
        System.arraycopy(text.chars, 0, c, length, text.length);

        return new TextBlock(c, c.length);
    }

    public final TextBlock append(String text) {
        return append(new TextBlock(text));
    }

    public final char charAt(int index) {
        return chars[index];
    }

    /** The characters from start up to (not including) end. */
    public final TextBlock substring(int start, int end) {
        char[] c = new char[end - start];

        System.arraycopy(chars, start, c, 0, c.length);

        return new TextBlock(c, c.length);
    }

    public final TextBlock copy() {
        return substring(0, length);
    }

    /** The first index at or after from where text starts, or -1. */
    public final int indexOf(TextBlock text, int from) {
        for (int i = from; i + text.length <= length; i++) {
            int j = 0;

            while (j < text.length && chars[i + j] == text.chars[j]) {
                j++;
            }

            if (j == text.length) {
                return i;
            }
        }

        return -1;
    }
}
