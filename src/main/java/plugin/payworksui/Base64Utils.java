/*
 * Decodes a standard Base64 string into bytes and returns them as UTF-8 text. decodeBase64 leaves
 * the trailing '=' characters out of the loop bound, turns each four-character group into a 24-bit
 * value through getValue, and writes one to three bytes per group.
 */
package plugin.payworksui;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Base64Utils {
    private static final String BASE64_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String decodeBase64(String input) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int padding = countPaddingCharacters(input);
        int length = input.length();

        // For an 8-character input ending in "==" the bound is 6, so groups start at 0 and 4; the
        // last group reads both '=' as 0 and writes only one byte.
        for (int i = 0; i < length - padding; i += 4) {
            int b1 = (getValue(input.charAt(i)) << 18) +
                    (getValue(input.charAt(i + 1)) << 12) +
                    (getValue(input.charAt(i + 2)) << 6) +
                     getValue(input.charAt(i + 3));

            output.write((b1 >> 16) & 0xFF);

            if (input.charAt(i + 2) != '=') {
                output.write((b1 >> 8) & 0xFF);
            }
            if (input.charAt(i + 3) != '=') {
                output.write(b1 & 0xFF);
            }
        }

        return new String(output.toByteArray(), StandardCharsets.UTF_8); // the JSON is UTF-8
    }

    private static int countPaddingCharacters(String input) {
        int padding = 0;
        // Counts only the run of '=' at the end of the string; an '=' anywhere else is left to
        // getValue, which reads it as 0.
        for (int i = input.length() - 1; i >= 0 && input.charAt(i) == '='; i--) {
            padding++;
        }
        return padding;
    }

    private static int getValue(char c) {
        int index = BASE64_ALPHABET.indexOf(c);
        if (index == -1) {
            if (c == '=') {
                return 0;
            } else {
                // Any other character outside the alphabet, including whitespace or a line break,
                // aborts the whole decode.
                throw new IllegalArgumentException("Invalid character in Base64 string: " + c);
            }
        }
        return index;
    }
}
