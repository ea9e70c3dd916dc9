package com.lormevio.accounting.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * An Optional-like holder whose callbacks use the RxJava functional types, so they may throw
 * checked exceptions.
 */
public final class OptionalValue<T> {
    /**
     * Common instance for {@code empty()}.
     */
    private static final OptionalValue<?> EMPTY = new OptionalValue<>();

    /**
     * If non-null, the value; if null, indicates no value is present
     */
    private final T value;

    /**
     * Constructs an empty instance.
     *
     * @implNote Generally only one empty instance, {@link OptionalValue#EMPTY},
     * should exist per VM.
     */
    private OptionalValue() {
        this.value = null;
    }


    /**
     * Returns an empty {@code OptionalValue} instance.  No value is present for this
     * OptionalValue.
     *
     * @apiNote Though it may be tempting to do so, avoid testing if an object is empty
     * by comparing with {@code ==} or {@code !=} against instances obtained
     * from {@code empty()}.  There is no guarantee that it is a singleton.
     * Instead, use {@link #isPresent()}.
     *
     * @param <T> the type of the non-existent value
     * @return an empty {@code OptionalValue}
     */
    @SuppressWarnings("unchecked")
    public static <T> OptionalValue<T> empty() {
        // Every empty result shares this instance; the cast is safe because an empty instance
        // never holds a T.
        return (OptionalValue<T>) OptionalValue.EMPTY;
    }

    /**
     * Constructs an instance with the described value.
     *
     * @param value the non-null value to describe
     * @throws IllegalArgumentException if value is null
     */
    private OptionalValue(T value) {
        if (value == null) {
            // Rejecting null here keeps the rule that a null value field always means empty.
            throw new IllegalArgumentException();
        }
        this.value = value;
    }

    /**
     * Returns an {@code OptionalValue} describing the given non-{@code null}
     * value.
     * 不能为空
     *
     * @param value the value to describe, which must be non-{@code null}
     * @param <T>   the type of the value
     * @return an {@code OptionalValue} with the value present
     * @throws IllegalArgumentException if value is {@code null}
     */
    public static <T> OptionalValue<T> of(T value) {
        return new OptionalValue<>(value);
    }

    /**
     * Returns an {@code OptionalValue} describing the given value, if
     * non-{@code null}, otherwise returns an empty {@code OptionalValue}.
     *
     * @param value the possibly-{@code null} value to describe
     * @param <T>   the type of the value
     * @return an {@code OptionalValue} with a present value if the specified value
     * is non-{@code null}, otherwise an empty {@code OptionalValue}
     */
    public static <T> OptionalValue<T> ofNullable(T value) {
        // The usual way to wrap a value that may be null; of would throw for null.
        return value == null ? empty()
                : of(value);
    }

    /**
     * If a value is present in this {@code OptionalValue}, returns the value,
     * otherwise throws {@code NoSuchElementException}.
     *
     * @return the non-{@code null} value described by this {@code OptionalValue}
     * @throws NoSuchElementException if no value is present
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    /**
     * If a value is present in this {@code OptionalValue}, returns the value,
     * otherwise @null.
     *
     * @return the non-{@code null} value described by this {@code OptionalValue}
     * or @null
     */
    @Nullable
    public T getOrNull() {
        return value;
    }

    /**
     * Same as {@link #getOrNull()}.
     */
    @Nullable
    public T orNull() {
        return value;
    }

    /**
     * Return {@code true} if there is a value present, otherwise {@code false}.
     *
     * @return {@code true} if there is a value present, otherwise {@code false}
     */
    public boolean isPresent() {
        return value != null;
    }


    /**
     * If a value is present, performs the given action with the value,
     * otherwise does nothing.
     *
     * @param action the action to be performed, if a value is present
     * @throws NullPointerException if value is present and the given action is
     *                              {@code null}
     */
    public void ifPresent(io.reactivex.functions.Consumer<? super T> action) throws Exception {
        // A null action is only dereferenced when a value is present, so an empty instance accepts
        // null silently.
        if (value != null) {
            action.accept(value);
        }
    }

    /**
     * If a value is present, and the value matches the given predicate,
     * returns an {@code OptionalValue} describing the value, otherwise returns an
     * empty {@code OptionalValue}.
     *
     * @param predicate the predicate to apply to a value, if present
     * @return an {@code OptionalValue} describing the value of this
     * {@code OptionalValue}, if a value is present and the value matches the
     * given predicate, otherwise an empty {@code OptionalValue}
     * @throws IllegalArgumentException if the predicate is {@code null}
     */
    public OptionalValue<T> filter(io.reactivex.functions.Predicate<? super T> predicate) throws Exception {
        // The predicate is checked before presence, so a null predicate throws even on an empty
        // instance.
        if (predicate == null) {
            throw new IllegalArgumentException();
        }
        if (!isPresent()) {
            // Returning this for an empty instance keeps the shared EMPTY and avoids creating a
            // new object.
            return this;
        } else {
            // A predicate that throws propagates out of filter unchanged.
            return predicate.test(value) ? this : empty();
        }
    }

    /**
     * If a value is present, apply the provided mapping function to it,
     * and if the result is non-null, return an {@code OptionalValue} describing the
     * result.  Otherwise return an empty {@code OptionalValue}.
     *
     * @param mapper the mapping function to apply to a value, if present
     * @param <U>    The type of the result of the mapping function
     * @return an {@code OptionalValue} describing the result of applying a mapping
     * function to the value of this {@code OptionalValue}, if a value is present,
     * otherwise an empty {@code OptionalValue}
     * @throws NullPointerException if the mapping function is {@code null}
     */
    public <U> OptionalValue<U> map(io.reactivex.functions.Function<? super T, ? extends U> mapper) throws Exception {
        if (mapper == null) {
            throw new NullPointerException();
        }
        if (!isPresent()) {
            return empty();
        } else {
            // ofNullable lets a mapper return null to produce an empty result instead of throwing.
            return OptionalValue.ofNullable(mapper.apply(value));
        }
    }

    /**
     * If a value is present, apply the provided {@code OptionalValue}-bearing
     * mapping function to it, return that result, otherwise return an empty
     * {@code OptionalValue}.  This method is similar to {@link #map(io.reactivex.functions.Function)},
     * but the provided mapper is one whose result is already an {@code OptionalValue},
     * and if invoked, {@code flatMap} does not wrap it with an additional
     * {@code OptionalValue}.
     *
     * @param mapper the mapping function to apply to a value, if present
     * @param <U>    The type parameter to the {@code OptionalValue} returned by
     * @return the result of applying an {@code OptionalValue}-bearing mapping
     * function to the value of this {@code OptionalValue}, if a value is present,
     * otherwise an empty {@code OptionalValue}
     * @throws NullPointerException if the mapping function is {@code null} or
     *                              returns a {@code null} result
     */
    public <U> OptionalValue<U> flatMap(io.reactivex.functions.Function<? super T, OptionalValue<U>> mapper) throws Exception {
        if (mapper == null) {
            throw new NullPointerException();
        }
        if (!isPresent()) {
            return empty();
        } else {
            OptionalValue<U> r = mapper.apply(value);
            // A mapper must return an OptionalValue, never null; empty() is the way to say "no
            // value".
            if (r == null) {
                throw new NullPointerException();
            }
            return r;
        }
    }

    /**
     * If a value is present, returns the value, otherwise returns
     * {@code other}.
     *
     * @param other the value to be returned, if no value is present
     * @return the value, if present, otherwise {@code other}
     */
    public T orElse(T other) {
        // other may itself be null, which makes this equivalent to getOrNull.
        return value != null ? value : other;
    }


    /**
     * If a value is present, returns the value, otherwise returns the result
     * produced by the supplying function.
     *
     * @param supplier the supplying function that produces a value to be returned
     * @return the value, if present, otherwise the result produced by the
     * supplying function
     * @throws NullPointerException if no value is present and the supplying
     *                              function is {@code null}
     */
    @TargetApi(Build.VERSION_CODES.N)
    public T orElseGet(java.util.function.Supplier<? extends T> supplier) {
        return value != null ? value : supplier.get();
    }

    /**
     * If a value is present, returns the value, otherwise throws an exception
     * produced by the exception supplying function.
     *
     * @param <X>               Type of the exception to be thrown
     * @param exceptionSupplier the supplying function that produces an
     *                          exception to be thrown
     * @return the value, if present
     * @throws X                    if no value is present
     * @throws NullPointerException if no value is present and the exception
     *                              supplying function is {@code null}
     * @apiNote A method reference to the exception constructor with an empty
     * argument list can be used as the supplier. For example,
     * {@code IllegalStateException::new}
     */
    @TargetApi(Build.VERSION_CODES.N)
    public <X extends Throwable> T orElseThrow(java.util.function.Supplier<? extends X> exceptionSupplier) throws X {
        if (value != null) {
            return value;
        } else {
            // The supplier is called only on the empty path, so a null supplier is tolerated while
            // a value is present.
            throw exceptionSupplier.get();
        }
    }

    /**
     * Indicates whether some other object is "equal to" this OptionalValue. The
     * other object is considered equal if:
     * <ul>
     * <li>it is also an {@code OptionalValue} and;
     * <li>both instances have no value present or;
     * <li>the present values are "equal to" each other via {@code equals()}.
     * </ul>
     *
     * @param obj an object to be tested for equality
     * @return {code true} if the other object is "equal to" this object
     * otherwise {@code false}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof OptionalValue) {
            OptionalValue<?> other = (OptionalValue<?>) obj;
            // Reference equality covers both-empty (both null) and the same instance; otherwise
            // the present value's equals decides, so empty never equals present.
            return value == other.value
                    || (value != null && value.equals(other.value));
        }
        return false;
    }

    /**
     * Returns the hash code value of the present value, if any, or returns
     * zero (0) if no value is present.
     *
     * @return hash code value of the present value or zero if no value is
     * present
     */
    @Override
    public int hashCode() {
        // 0 for empty matches equals, since all empty instances are equal to each other.
        return value != null ? value.hashCode() : 0;
    }

    /**
     * Returns a non-empty string representation of this OptionalValue suitable for
     * debugging.  The exact presentation format is unspecified and may vary
     * between implementations and versions.
     *
     * @return the string representation of this instance
     * @implSpec If a value is present the result must include its string
     * representation in the result.  Empty and present OptionalValues must be
     * unambiguously differentiable.
     */
    @Override
    public String toString() {
        // Prints Optional[...] rather than the class name, so the logs look like
        // java.util.Optional output.
        return value != null
                ? String.format("Optional[%s]", value)
                : "Optional.empty";
    }
}
