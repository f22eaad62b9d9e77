/*
 * Converts one hexadecimal digit character, in either case, to its value 0 to 15, throwing
 * IllegalArgumentException for any other character.
 */
package app.util;

public abstract
class HexDigits {

    public static final int hexValue( char ch ) {
        return decodeHexDigit( ch );
    }

    private static final int decodeHexDigit( char ch ) {
        int hex;
        // The upper bounds are exclusive, one past '9', 'f' and 'F'; for example, 'c' yields 'c' -
        // 'a' + 10 = 12.
        if( ('0' <= ch) && (ch < ':') ) {
            hex = ch - '0';
        } else if( ('a' <= ch) && (ch < 'g') ) {
            hex = ch - 'a' + 10;
        } else if( ('A' <= ch) && (ch < 'G') ) {
            hex = ch - 'A' + 10;
        } else {
            throw new IllegalArgumentException( "Unexpected hex digit: " + ch );
        }
        return hex;
    }
}
