package app.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.bumptech.glide.util.CachedHashCodeArrayMap;

import java.security.MessageDigest;

public final class Options implements Key {

    /**
     * Glide's CachedHashCodeArrayMap keeps its hash code between mutations, because Options, as a
     * Key, may be hashed repeatedly.
     */
    private final ArrayMap<Option<?>, Object> values = new CachedHashCodeArrayMap<>();

    /**
     * Returns the value stored for the given option or the option's default value if the option
     * has no stored value.
     *
     * @param option The option.
     * @param <T>    The type of the value for this option.
     * @return The object stored for the option or the option's default value if the option has no
     * value.
     */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> T get(@NonNull Option<T> option) {
        // The default applies only when nothing is stored for the option. A stored value wins even
        // when it equals the default.
        return values.containsKey(option) ? (T) values.get(option) : option.getValue();
    }

    /**
     * Copies all values in the given {@link Options} object into this {@link Options} object.
     *
     * @param options The {@link Options} object to copy all options and values from.
     */
    public void putAll(@NonNull Options options) {
        // Entries copied from the other Options overwrite any entries here with the same option
        // key.
        values.putAll((SimpleArrayMap<Option<?>, Object>) options.values);
    }

    private static <T> void updateEntry(@NonNull Option<T> option, @NonNull Object value,
                                        @NonNull MessageDigest messageDigest) {
        // The unchecked cast relies on put having stored only a T under an Option<T>.
        option.update((T) value, messageDigest);
    }

    /**
     * Puts the given value in the options for the given {@link Option}, overwriting any previous
     * value and returning the {@link Options} object to allow chaining calls.
     *
     * @param option The {@link Option}.
     * @param value  The value.
     * @param <T>    The type of the value for this option.
     * @return This {@link Options} object for method chaining.
     */
    @NonNull
    public <T> Options put(@NonNull Option<T> option, @NonNull T value) {
        values.put(option, value);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            // Only stored entries are compared, so defaults of unset options play no part in
            // equality.
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public void updateDigest(@NonNull MessageDigest messageDigest) {
        // Each stored entry goes through its own option's updater. Options with the no-op updater
        // contribute nothing to the digest.
        for (int i = 0; i < values.size(); i++) {
            updateEntry(values.keyAt(i), values.valueAt(i), messageDigest);
        }
    }

    @Override
    public String toString() {
        return "Options{" +
                "values=" + values +
                '}';
    }
}
