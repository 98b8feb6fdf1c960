/*
 * Turns a resource into a new one for given output dimensions and, as a Key, can also contribute
 * to a digest.
 */
package app.options;

import android.content.Context;

import androidx.annotation.NonNull;

import app.resource.Resource;

public interface ResourceTransformation<T> extends Key {

    @NonNull
    Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth,
                                     int outHeight);
}
