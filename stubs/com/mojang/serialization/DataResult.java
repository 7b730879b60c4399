/* Stand-in for DataFixerUpper's DataResult: a value or an error message. */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;

public record DataResult<R>(R value, String error) {
    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    /**
     * Takes a String, where DataFixerUpper's error takes a Supplier<String>, and it keeps no
     * partial result.
     */
    public static <R> DataResult<R> error(String error) {
        return new DataResult<>(null, error);
    }

    public Optional<R> result() {
        return Optional.ofNullable(this.value);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> onError) throws E {
        if (this.error != null) throw onError.apply(this.error);
        return this.value;
    }
}
