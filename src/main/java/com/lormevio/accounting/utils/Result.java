/*
 * Wraps an OptionalValue and forwards every query to it, so presence, equality and hashing all
 * come from the wrapped value. The static factories map a null value or a null optional to one
 * shared empty instance.
 */
package com.lormevio.accounting.utils;

import com.lormevio.accounting.util.OptionalValue;

/**
 * 可能没有值的结果 (例如查询不到记录), 用在 Rx 流中代替 null。
 */
public class Result<T> {

    /**
     * One instance serves every type. empty casts it, and the cast holds because it carries no
     * value of T.
     */
    private static final Result<?> EMPTY = new Result<>(OptionalValue.empty());

    private final OptionalValue<T> value;

    protected Result(OptionalValue<T> value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Result<T> empty() {
        return (Result<T>) EMPTY;
    }

    /** value 不能为 null。 */
    public static <T> Result<T> of(T value) {
        return new Result<>(OptionalValue.of(value));
    }

    public static <T> Result<T> ofNullable(T value) {
        return value == null ? Result.<T>empty() : of(value);
    }

    public static <T> Result<T> from(OptionalValue<T> optional) {
        return optional == null ? Result.<T>empty() : new Result<>(optional);
    }

    /** 没有值时抛出 NoSuchElementException。 */
    public T get() {
        return value.get();
    }

    /** 没有值时为 null。 */
    public T getValue() {
        return value.getOrNull();
    }

    /** 选图结果等: 没有值时为 null。 */
    public T getData() {
        return value.getOrNull();
    }

    public T orNull() {
        return value.getOrNull();
    }

    public T orElse(T other) {
        return value.orElse(other);
    }

    public boolean isPresent() {
        return value.isPresent();
    }

    /** 有值即成功 (FundAnalyseActivity 取开始日期)。 */
    public boolean isSuccess() {
        return value.isPresent();
    }

    public OptionalValue<T> toOptional() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        // Type parameters are not compared, so two results are equal whenever their wrapped
        // OptionalValue values are equal.
        return this == obj || (obj instanceof Result && value.equals(((Result<?>) obj).value));
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        // getValue is reached only when a value is present.
        return isPresent() ? "Result[" + getValue() + "]" : "Result.empty";
    }
}
