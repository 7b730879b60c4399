/*
 * Stand-in for DataFixerUpper's Codec: writes a value to plain Java values and reads it back, and
 * through DynamicOps to and from a format such as NBT.
 */
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of(s -> s, o -> (String) o);
    Codec<Integer> INT = of(i -> i, o -> ((Number) o).intValue());
    Codec<Double> DOUBLE = of(d -> d, o -> ((Number) o).doubleValue());

    Object write(A value);

    A read(Object java);

    static <A> Codec<A> of(Function<A, Object> write, Function<Object, A> read) {
        return new Codec<>() {
            public Object write(A value) {
                return write.apply(value);
            }

            public A read(Object java) {
                return read.apply(java);
            }
        };
    }

    /**
     * Any RuntimeException, such as a failed cast, becomes an error result here and in parse.
     * DataFixerUpper's codecs report errors as results and do not catch thrown exceptions.
     */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(ops.fromJava(write(value)));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e));
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops.toJava(input)));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e));
        }
    }

    default <B> Codec<B> xmap(Function<A, B> to, Function<B, A> from) {
        return of(b -> write(from.apply(b)), o -> to.apply(read(o)));
    }

    default Codec<List<A>> listOf() {
        return of(list -> {
            List<Object> out = new ArrayList<>();
            list.forEach(a -> out.add(write(a)));
            return out;
        }, o -> ((List<?>) o).stream().map(this::read).toList());
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>(name, this, false, null);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return new MapCodec<>(name, this, true, defaultValue);
    }
}
