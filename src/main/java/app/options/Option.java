package app.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.Checks;

import java.security.MessageDigest;

/**
 * Identity is the key string alone. equals and hashCode ignore the default value and the updater,
 * so two options with the same key occupy one slot in Options.
 */
public final class Option<T> {

    /**
     * A shared updater that never touches the digest. Options built with of or ofKey add nothing
     * to a digest.
     */
    private static final Updater<Object> NO_OP_UPDATER = new Updater<Object>() {
        @Override
        public void update(@NonNull byte[] keyBytes, @NonNull Object value,
                           @NonNull MessageDigest messageDigest) {

        }
    };

    private final T value;
    private final String key;
    private final Updater<T> updater;
    /**
     * Encoded lazily. Concurrent first calls may each encode, but they produce equal bytes from
     * the same key, and volatile publishes the array.
     */
    private volatile byte[] keyBytes;

    private Option(@NonNull String key, @Nullable T value, @NonNull Updater<T> updater) {
        this.key = Checks.checkNotEmpty(key);
        this.value = value;
        this.updater = Checks.checkNotNull(updater);
    }

    /**
     * Returns a new {@link Option} with the given key.
     *
     * @param key     An identifier used to uniquely identify this option.
     * @param updater An interface that inspects the given key, value and bytes and then optionally
     *                updates the given messageDigest.
     */
    @NonNull
    public static <T> Option<T> create(@NonNull String key, @Nullable T defaultValue,
                                       @NonNull Updater<T> updater) {
        return new Option<>(key, defaultValue, updater);
    }

    @NonNull
    private static <T> Updater<T> emptyUpdater() {
        // The cast cannot fail at use, because the no-op updater never reads its value.
        return (Updater<T>) NO_OP_UPDATER;
    }

    @NonNull
    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = key.getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    /**
     * Returns a new {@link Option} with the given key and a <code>null</code> default value.
     */
    @NonNull
    public static <T> Option<T> ofKey(@NonNull String key) {
        return new Option<>(key, /*defaultValue=*/ null, Option.<T>emptyUpdater());
    }

    /**
     * Returns a new {@link Option} with the given key and non-<code>null</code> default value.
     */
    @NonNull
    public static <T> Option<T> of(@NonNull String key, @NonNull T defaultValue) {
        return new Option<>(key, defaultValue, Option.<T>emptyUpdater());
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Option) {
            Option<?> other = (Option<?>) o;
            return key.equals(other.key);
        }
        return false;
    }

    /**
     * The value passed in is the stored one, not necessarily the default. It reaches the updater
     * together with the encoded key bytes.
     */
    public void update(@NonNull T value, @NonNull MessageDigest messageDigest) {
        updater.update(getKeyBytes(), value, messageDigest);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{" +
                "key='" + key + '\'' +
                '}';
    }

    /**
     * An interface for updating an the inclusion of a key in the messageDigest.
     *
     * @param <T> The type of the value associated with the key that will be updated.
     */
    public interface Updater<T> {
        /**
         * Optionally adds some metadata from the key and value to the messageDigest.
         *
         * @param keyBytes      key without the pre-computed digest.
         * @param value         The value related to this key.
         * @param messageDigest The digest to update.
         */
        void update(@NonNull byte[] keyBytes, @NonNull T value, @NonNull MessageDigest messageDigest);
    }
}
