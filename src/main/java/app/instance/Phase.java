/*
 * Five fixed phase constants, zero to four, each wrapping an int; the private constructor stops
 * other values from being made outside the class.
 */
package app.instance;

import java.util.Objects;

public final class Phase {

    public static final Phase ZERO = new Phase(0);
    public static final Phase ONE = new Phase(1);
    public static final Phase TWO = new Phase(2);
    public static final Phase THREE = new Phase(3);
    public static final Phase FOUR = new Phase(4);

    private final int value;

    private Phase(int value) {
        this.value = value;
    }

    /**
     * Equality compares only the int and requires the exact same class, and hashCode hashes that
     * same int so the two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        Phase phase = (Phase) obj;
        return value == phase.value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }

}
