/* Stand-in for DataFixerUpper's MapCodec: one named field of a record, required or with a default. */
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.function.Function;

public record MapCodec<A>(String name, Codec<A> codec, boolean optional, A defaultValue) {
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    public A read(Map<?, ?> map) {
        Object o = map.get(this.name);
        if (o != null) return this.codec.read(o);
        if (this.optional) return this.defaultValue;
        throw new IllegalStateException("No key " + this.name);
    }
}
