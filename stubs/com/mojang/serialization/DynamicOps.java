/*
 * Stand-in for DataFixerUpper's DynamicOps: converts between a format's values and plain Java
 * values (String, Number, Boolean, List, Map with String keys), which the stand-in codecs read and write.
 */
package com.mojang.serialization;

public interface DynamicOps<T> {
    T fromJava(Object value);

    Object toJava(T value);
}
