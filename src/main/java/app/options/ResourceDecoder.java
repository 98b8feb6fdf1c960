/*
 * Decodes a source into a resource at a requested width and height; handles reports whether this
 * decoder suits the source, and decode may return null.
 */
package app.options;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resource.Resource;

import java.io.IOException;

public interface ResourceDecoder<T, Z> {
    boolean handles(@NonNull T source, @NonNull Options options) throws IOException;

    @Nullable
    Resource<Z> decode(@NonNull T source, int width, int height, @NonNull Options options)
            throws IOException;
}
