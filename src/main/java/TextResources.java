/**
 * Holds the Russian interface labels and keypad help text as shared constants, and turns
 * single-byte Cyrillic text into a Java String with one char per byte.
 */
public class TextResources {

    static final String exitLabel = "Выход";
    static final String backLabel = "Назад";
    static final String zoomInLabel = "Увеличить";
    static final String zoomOutLabel = "Уменьшить";
    static final String searchLabel = "Поиск";
    static final String streetPrefixLabel = "Префикс улицы";
    static final String searchResultLabel = "Результат поиска";
    static final String overviewLabel = "Общий план";
    static final String helpLabel = "Помощь";
    /**
     * Has one newline-terminated line per keypad key, in the order 1 to 9, then *, 0 and #.
     */
    static final String helpText = "[1] налево и вверх\n" +"[2] вверх\n"+
            "[3] направо и вверх\n" + "[4] налево\n"+ "[5] поиск\n"
            + "[6] направо\n"+ "[7] налево и вниз\n"+ "[8] вниз\n" +
            "[9] направо и вниз\n"+ "[*] увеличить\n" + "[0] общий план\n"
            +"[#] уменьшить\n";

    // Decodes single-byte Cyrillic (Windows-1251) text; 0xA8 and 0xB8 map to Ё and ё.
    static String decodeBytes(byte bytes[]) {
        // Each input byte yields exactly one char, so the result has the same length as the array.
        char[] chars = new char[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
            byte b_ = bytes[i];

            // Non-negative bytes stay unchanged as ASCII. For example, 0xC0 & 0x7F is 0x40, minus
            // 0x30 is 0x10, and OR 0x400 gives U+0410.
            int b = b_ < 0 ? (b_ == (byte) 0xA8 ? 0x401 : (b_ == (byte) 0xB8 ? 0x451 : 0x0400
                    | (b_ & 0x7F) - 0x30)) : b_;

            chars[i] = (char) b;
        }

        return new String(chars);

    }
}
