/*
 * Holds two integer constants, each equal to the number in its name.
 */
package app.resources;

public final class StringIds {
    public static final int string_2132017468 = 2132017468;
    public static final int string_2132017708 = 2132017708;
}
