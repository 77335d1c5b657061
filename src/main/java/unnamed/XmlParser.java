package unnamed;

import java.io.IOException;
import java.io.Reader;

public final class XmlParser {

    /**
     * Streaming state machine with callbacks as chars arrive. It returns when the outermost
     * element closes, at end of input, or on a read error.
     */
    public static void parse(XmlHandler h, Reader in) {
        // Seven-char prefixes that are compared against buf when the eighth char, '[' or 'E',
        // arrives.
        final char[] CDATA_chars = "![CDATA".toCharArray();
        final char[] DOCTYPE_chars = "!DOCTYP".toCharArray();
        int stack_at = 0;

        // States to resume after a nested construct closes; an empty stack means state 14, outside
        // any element.
        int[] stack = new int[100];
        boolean CR_flag = false;
        int state = 14;
        char quote = '"';

        // Open element count; when it drops to 0 after an end tag, parsing stops.
        int nTags = 0;
        char[] buf = new char[8192];
        int count = 0;
        StringBuilder sb = new StringBuilder(20);
        String tagname = null;
        String attname = null;
        String attribute;
        XmlAttributes attrs = new XmlAttributes();

        try {
            int current_size = 0;
            int read_size = 0;
            char[] read_buffer = new char[1024];

            while (true) {
                // Refill the 1024-char chunk once it is consumed; at end of input, pending text is
                // never reported.
                if (current_size >= read_size) {
                    read_size = in.read(read_buffer);
                    if (read_size == -1) {
                        return;
                    }
                    current_size = 0;
                }
                char ch = read_buffer[current_size++];
                // Grow before each char, so a single store into buf or a single push onto stack
                // cannot overflow.
                buf = ensureCapacity(buf, count + 1);
                stack = ensureCapacity(stack, stack_at + 1);

                // '\r' becomes '\n' and a '\n' right after it is dropped, so CRLF yields one
                // newline.
                if (ch == '\n') {
                    if (CR_flag) {
                        CR_flag = false;
                        continue;
                    }
                } else if (CR_flag) {
                    CR_flag = false;
                } else if (ch == '\r') {
                    CR_flag = true;
                    ch = '\n';
                }

                if (state == 0) {
                    // Have some text.
                    if (ch == '<') {
                        // Save the text state for after the tag, and flush pending text before the
                        // tag starts.
                        stack[stack_at++] = state;
                        state = 5;

                        if (count > 0) {
                            h.characters(buf, count);
                            count = 0;
                        }
                    } else if (ch == '&') {
                        // The state in use is pushed so the decoded char returns to it after ';'.
                        stack[stack_at++] = state;
                        state = 6;
                        sb.setLength(0);
                    } else {
                        buf[count++] = ch;
                    }
                } else if (state == 1) {
                    // Have an attribute for a tag.
                    if (ch == quote) {
                        // Only the matching quote closes the value, so the other quote char may
                        // appear inside it.
                        attribute = new String(buf, 0, count);
                        count = 0;
                        attrs.add(attname, attribute);
                        state = 7;
                    } else if (ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t') {
                        // Each whitespace char in a value becomes one space.
                        buf[count++] = ' ';
                    } else if (ch == '&') {
                        stack[stack_at++] = state;
                        state = 6;
                        sb.setLength(0);
                    } else {
                        buf[count++] = ch;
                    }
                } else if (state == 2) {
                    // Have a new attribute for a tag.
                    if (Character.isWhitespace(ch)) {
                        attname = new String(buf, 0, count);
                        count = 0;
                        state = 8;
                    } else if (ch == '=') {
                        attname = new String(buf, 0, count);
                        count = 0;
                        state = 9;
                    } else {
                        buf[count++] = ch;
                    }
                } else if (state == 3) {
                    // Have a new tag.
                    if (ch == '>') {
                        // tagname is still null here only when no whitespace came before '>'.
                        if (tagname == null) {
                            tagname = new String(buf, 0, count);
                        }

                        count = 0;
                        ++nTags;

                        h.startElement(tagname, attrs);
                        tagname = null;
                        attrs.clear();

                        state = stack_at == 0 ? 14 : stack[--stack_at];
                    } else if (ch == '/') {
                        state = 11;
                    } else if (Character.isWhitespace(ch)) {
                        tagname = new String(buf, 0, count);
                        count = 0;
                        state = 7;
                    } else if (ch == ':') {
                        count = 0;
                    } else if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.') {
                        buf[count++] = ch;
                    }
                } else if (state == 4) {
                    // Have a ending tag.
                    if (ch == '>') {
                        state = stack_at == 0 ? 14 : stack[--stack_at];
                        tagname = new String(buf, 0, count);
                        count = 0;
                        --nTags;

                        h.endElement(tagname);

                        // Closing the outermost element ends parsing; the remaining input is not
                        // read.
                        if (nTags == 0) {
                            return;
                    }
                    } else {
                        buf[count++] = ch;
                    }
                } else if (state == 7) {
                    // Have finished some data in a tag.
                    if (ch == '>') {
                        state = stack_at == 0 ? 14 : stack[--stack_at];
                        h.startElement(tagname, attrs);
                        ++nTags;
                        tagname = null;
                        attrs.clear();
                    } else if (ch == '/') {
                        state = 11;
                    } else if (!Character.isWhitespace(ch)) {
                        state = 2;
                        buf[count++] = ch;
                    }
                } else if (state == 5) {
                    // Have the start of a buffer.
                    int backState = stack_at == 0 ? 14 : stack[--stack_at];
                    if (ch == '/') {
                        stack[stack_at++] = backState;
                        state = 4;
                    } else if (ch == '?') {
                        state = 13;
                    } else if (ch == '!') {
                        stack[stack_at++] = backState;
                        state = 16;
                        // '!' stays in buf so state 16 can match '!--', '![CDATA' and '!DOCTYP'
                        // from index 0.
                        tagname = null;
                        attrs.clear();
                        buf[count++] = ch;
                    } else {
                        stack[stack_at++] = backState;
                        state = 3;
                        tagname = null;
                        attrs.clear();
                        buf[count++] = ch;
                    }
                } else if (state == 12) {
                    // Have a comment tag, wait until close tag.
                    if (ch == '>' && count > 1 && buf[count - 1] == '-' && buf[count - 2] == '-') {
                        count = 0;
                        state = stack_at == 0 ? 14 : stack[--stack_at];
                    } else {
                        buf[count++] = ch;
                    }
                } else if (state == 14) {
                    // Outside of any element, waiting for a tag.
                    if (ch == '<') {
                        // Push the text state, so content after this tag is collected as text.
                        stack[stack_at++] = 0;
                        state = 5;
                    }
                } else if (state == 13) {
                    // Have a processing instruction, waiting end.
                    if (ch == '>') {
                        state = stack_at == 0 ? 14 : stack[--stack_at];
                        // State 0 is mapped to 14, so after a processing instruction text is
                        // ignored until the next '<'.
                        if (state == 0) {
                            state = 14;
                        }
                    }
                } else if (state == 16) {
                    // Have a !
                    if (ch == '-' && count > 1 && buf[count - 1] == '-'
                            && buf[count - 2] == '!') {
                        state = 12;
                    } else if (ch == '[' && count == 7 && sameChars(CDATA_chars, buf)) {
                        state = 15;
                        count = 0;
                    } else if (ch == 'E' && count == 7 && sameChars(DOCTYPE_chars, buf)) {
                        count = 0;
                        state = 17;
                    } else {
                        buf[count++] = ch;
                    }
                } else if (state == 6) {
                    // Have an entity reference beginning with '&'.
                    if (ch == ';') {
                        // Pop first, so the decoded char lands in the state that began the
                        // reference.
                        state = stack_at == 0 ? 14 : stack[--stack_at];
                        String entity = sb.toString();
                        sb.setLength(0);
                        // Reserve room for the longest output: '&', the name and ';'.
                        buf = ensureCapacity(buf, count + entity.length() + 2);

                        if (entity.equals("lt")) {
                            buf[count++] = '<';
                        } else if (entity.equals("gt")) {
                            buf[count++] = '>';
                        } else if (entity.equals("amp")) {
                            buf[count++] = '&';
                        } else if (entity.equals("quot")) {
                            buf[count++] = '"';
                        } else if (entity.equals("apos")) {
                            buf[count++] = '\'';
                        } else if (entity.startsWith("#x")) {
                            // The number is cast to char, so code points above 0xFFFF lose their
                            // high bits. A malformed number throws NumberFormatException to the
                            // caller. Example: '&#x41;' gives 'A'.
                            int ch2 = Integer.parseInt(entity.substring(2), 16);
                            buf[count++] = (char) ch2;
                        } else if (entity.startsWith("#")) {
                            int ch2 = Integer.parseInt(entity.substring(1));
                            buf[count++] = (char) ch2;
                        } else {
                            // Unknown names are kept as written, for example '&nbsp;' stays
                            // '&nbsp;'.
                            buf[count++] = '&';
                            for (int i = 0, N = entity.length(); i < N; ++i) {
                                buf[count++] = entity.charAt(i);
                            }
                            buf[count++] = ';';
                        }
                        // Skip the append below so ';' never enters sb.
                        continue;
                    }
                    sb.append(ch);
                } else if (state == 15) {
                    // Have a CDATA section.
                    if (ch == '>'
                            && count > 1 && buf[count - 1] == ']'
                            && buf[count - 2] == ']') {
                        // Drop the ']]' already stored, so '<![CDATA[ab]]>' reports just 'ab'.
                        count -= 2;
                        h.characters(buf, count);
                        count = 0;
                        state = stack_at == 0 ? 14 : stack[--stack_at];
                    } else {
                        buf[count++] = ch;
                    }
                } else if (state == 11) {
                    // Have a tag ending with /
                    if (tagname == null) {
                        tagname = new String(buf, 0, count);
                    }

                    h.startElement(tagname, attrs);
                    h.endElement(tagname);

                    // A self-closing outermost element ends parsing, because nTags was never
                    // raised for it.
                    if (nTags == 0) {
                        return;
                    }

                    count = 0;
                    attrs.clear();
                    tagname = null;
                    state = stack_at == 0 ? 14 : stack[--stack_at];
                } else if (state == 9) {
                    // Have the equal sign of an attribute.
                    if (ch == '"' || ch == '\'') {
                        quote = ch;
                        state = 1;
                    }
                } else if (state == 8) {
                    // Have white space in an attribute.
                    if (ch == '=') {
                        state = 9;
                    }
                } else if (state == 17) {
                    // Have a DOCTYPE, wait until "]>", or until '>' when no internal subset opened.
                    if (ch == '>' && (count > 0 && buf[count - 1] == ']' || new String(buf, 0, count).indexOf('[') < 0)) {
                        count = 0;
                        state = stack_at == 0 ? 14 : stack[--stack_at];
                        if (state == 0) {
                            state = 14;
                        }
                    } else {
                        buf[count++] = ch;
                    }
                }
            }
        } catch (IOException e) {
            // stop parsing on read errors
        }
    }

    /**
     * Capacity doubles until it fits, and the old contents are copied. Example: 8192 with 8193
     * needed gives 16384.
     */
    private static char[] ensureCapacity(char[] array, int needed) {
        if (needed <= array.length) {
            return array;
        }
        int newLength = Math.max(array.length, 1);
        while (newLength < needed) {
            newLength <<= 1;
        }
        char[] result = new char[newLength];
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    private static int[] ensureCapacity(int[] array, int needed) {
        if (needed <= array.length) {
            return array;
        }
        int newLength = Math.max(array.length, 1);
        while (newLength < needed) {
            newLength <<= 1;
        }
        int[] result = new int[newLength];
        System.arraycopy(array, 0, result, 0, array.length);
        return result;
    }

    /**
     * Compares only the first substr.length chars; buf must be at least that long.
     */
    private static boolean sameChars(char[] substr, char[] buf) {
        for (int i = substr.length - 1; i >= 0; --i) {
            if (substr[i] != buf[i]) {
                return false;
            }
        }
        return true;
    }
}
