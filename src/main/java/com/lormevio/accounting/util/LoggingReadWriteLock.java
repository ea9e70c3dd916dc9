/*
 * A ReentrantReadWriteLock whose readLock and writeLock return subclasses that log each lock and
 * unlock call before and after delegating, so waiting shows as a gap between the request and
 * success lines. Both wrappers are built from this lock and share its synchronizer, so locking
 * through them behaves as the plain lock would.
 */
package com.lormevio.accounting.util;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LoggingReadWriteLock extends ReentrantReadWriteLock {

    /**
     * Field initializers run after the ReentrantReadWriteLock constructor, so the synchronizer
     * these wrappers take from this lock already exists.
     */
    private final LoggingWriteLock loggingWriteLock = new LoggingWriteLock(this);
    private final LoggingReadLock loggingReadLock = new LoggingReadLock(this);

    public static class LoggingWriteLock extends WriteLock {

        protected LoggingWriteLock(ReentrantReadWriteLock lock) {
            super(lock);
        }

        /**
         * Only lock and unlock are overridden; tryLock and lockInterruptibly still work but write
         * no log lines.
         */
        @Override
        public void lock() {
            Log.e("---", "+++++ " + Thread.currentThread() + " request write lock");
            super.lock();
            Log.e("---", "+++++ " + Thread.currentThread() + " lock write success");
        }

        @Override
        public void unlock() {
            Log.e("---", "----- " + Thread.currentThread() + " request unlock write");
            super.unlock();
            Log.e("---", "----- " + Thread.currentThread() + " unlock write success");
        }
    }

    public static class LoggingReadLock extends ReadLock {

        protected LoggingReadLock(ReentrantReadWriteLock lock) {
            super(lock);
        }

        @Override
        public void lock() {
            Log.e("---", "+++++ " + Thread.currentThread() + " request read lock");
            super.lock();
            Log.e("---", "+++++ " + Thread.currentThread() + " lock read success");
        }

        @Override
        public void unlock() {
            Log.e("---", "----- " + Thread.currentThread() + " request unlock read");
            super.unlock();
            Log.e("---", "----- " + Thread.currentThread() + " unlock read success");
        }
    }

    public LoggingReadWriteLock() {
        super();
    }

    public LoggingReadWriteLock(boolean fair) {
        super(fair);
    }

    @NonNull
    @Override
    public ReadLock readLock() {
        return loggingReadLock;
    }

    @NonNull
    @Override
    public WriteLock writeLock() {
        return loggingWriteLock;
    }
}
