package com.google.gson.c;

import com.google.gson.b.b;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class a_2<T> {
    final int hashCode;
    final Type type;
    final Class<? super T> gz;

    /**
     * Meant for anonymous subclasses. The type is read from the generic superclass of the subclass
     * that was actually created.
     */
    protected a_2() {
        this.type = a_2.r(this.getClass());
        this.gz = (Class<? super T>) b.f(this.type);
        // The type is final, so its hash is computed once. equals compares only the type, which
        // keeps the two consistent.
        this.hashCode = this.type.hashCode();
    }

    a_2(final Type type) {
        this.type = b.e(com.google.gson.b.a_2.checkNotNull(type));
        this.gz = (Class<? super T>) b.f(this.type);
        this.hashCode = this.type.hashCode();
    }

    // Reads the type argument given to the generic superclass of the subclass.
    static Type r(final Class<?> clazz) {
        final Type superclass = clazz.getGenericSuperclass();
        // A raw superclass carries no type argument, so creation fails here instead of later.
        if (superclass instanceof Class) {
            throw new RuntimeException("Missing type parameter.");
        }
        // Only the first type argument is used.
        return b.e(((ParameterizedType) superclass).getActualTypeArguments()[0]);
    }

    public final Class<? super T> be() {
        return this.gz;
    }

    public final Type getType() {
        return this.type;
    }

    @Override
    public final int hashCode() {
        return this.hashCode;
    }

    @Override
    public final boolean equals(final Object o) {
        return o instanceof a_2 && b.a(this.type, ((a_2) o).type);
    }

    @Override
    public final String toString() {
        return b.g(this.type);
    }

    public static a_2<?> k(final Type type) {
        return new a_2<Object>(type);
    }

    public static <T> a_2<T> s(final Class<T> clazz) {
        return new a_2<T>(clazz);
    }
}
