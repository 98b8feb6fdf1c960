/*
 * Static methods returning constant boolean values: one always true, one always false.
 */
package app.flags;

/**
 * 固定返回值的flag
 */
public class BooleanFlags {
    public static boolean returnTrue() {
        return true;
    }

    public static boolean returnFalse() {
        return false;
    }
}
