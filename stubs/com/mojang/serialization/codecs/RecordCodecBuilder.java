/* Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from named fields and a constructor. */
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

public record RecordCodecBuilder<O, F>(MapCodec<F> field, Function<O, F> getter) {

    public static <O> Codec<O> create(Function<Instance<O>, Codec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    public interface F4<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }

    public interface F5<A, B, C, D, E, R> {
        R apply(A a, B b, C c, D d, E e);
    }

    public static final class Instance<O> {
        /**
         * Only two-, four- and five-field groups exist here, whereas DataFixerUpper's
         * Instance.group takes one to sixteen fields.
         */
        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
            return new P2<>(List.of(a, b));
        }

        public <A, B, C, D> P4<O, A, B, C, D> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d) {
            return new P4<>(List.of(a, b, c, d));
        }

        public <A, B, C, D, E> P5<O, A, B, C, D, E> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b,
                RecordCodecBuilder<O, C> c, RecordCodecBuilder<O, D> d, RecordCodecBuilder<O, E> e) {
            return new P5<>(List.of(a, b, c, d, e));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <O> Codec<O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> make) {
        return Codec.of(o -> {
            Map<String, Object> map = new LinkedHashMap<>();
            // Every field is written, defaults included, unlike DataFixerUpper's optionalFieldOf,
            // which leaves out a value equal to its default.
            for (RecordCodecBuilder f : fields) map.put(f.field.name(), f.field.codec().write(f.getter.apply(o)));
            return map;
        }, java -> make.apply(fields.stream().map(f -> f.field.read((Map<?, ?>) java)).toArray()));
    }

    @SuppressWarnings("unchecked")
    public record P2<O, A, B>(List<RecordCodecBuilder<O, ?>> fields) {
        public Codec<O> apply(Instance<O> i, BiFunction<A, B, O> f) {
            return build(this.fields, a -> f.apply((A) a[0], (B) a[1]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P4<O, A, B, C, D>(List<RecordCodecBuilder<O, ?>> fields) {
        public Codec<O> apply(Instance<O> i, F4<A, B, C, D, O> f) {
            return build(this.fields, a -> f.apply((A) a[0], (B) a[1], (C) a[2], (D) a[3]));
        }
    }

    @SuppressWarnings("unchecked")
    public record P5<O, A, B, C, D, E>(List<RecordCodecBuilder<O, ?>> fields) {
        public Codec<O> apply(Instance<O> i, F5<A, B, C, D, E, O> f) {
            return build(this.fields, a -> f.apply((A) a[0], (B) a[1], (C) a[2], (D) a[3], (E) a[4]));
        }
    }
}
