/*
 * Reuses objects of one type. acquire takes the most recently released free object or asks the
 * factory for a new one, and release returns an object to the free deque. The pool has no size
 * limit.
 */
package com.lormevio.accounting.utils;

import java.util.ArrayDeque;

/**
 * 简单的对象池: 取不到空闲对象时由 factory 新建, 用完放回以便重复使用。
 */
public class ObjectPool<T> {

    public interface PoolFactory<T> {
        T create();
    }

    private final PoolFactory<T> factory;
    private final ArrayDeque<T> free = new ArrayDeque<>();

    public ObjectPool(PoolFactory<T> factory) {
        this.factory = factory;
    }

    /** 取一个对象, factory 新建失败 (返回 null) 时为 null。 */
    public T acquire() {
        T item = free.poll();
        return item != null ? item : factory.create();
    }

    public T obtain() {
        return acquire();
    }

    public void release(T item) {
        if (item != null && !free.contains(item)) {
            // push and poll both work at the head, so reuse is last-in first-out; contains
            // compares with equals, so an equal object already waiting keeps a second one out.
            free.push(item);
        }
    }

    public void recycle(T item) {
        release(item);
    }

    public int size() {
        return free.size();
    }

    public void clear() {
        free.clear();
    }
}
