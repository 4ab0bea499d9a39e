/*
 * Stand-in for Google Play services (com.google.android.gms), whose on-device host these machines
 * lack. Only the members that the app calls, running on what the platform has.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * A result computed on the main thread once callbacks are set. A canceled result, or one whose
 * source was canceled, is not delivered.
 */
public class PendingResult<R> {
    private final Callable<R> source;
    private final PendingResult<?> parent;
    private volatile boolean canceled;

    public PendingResult(Callable<R> source) {
        this(source, null);
    }

    private PendingResult(Callable<R> source, PendingResult<?> parent) {
        this.source = source;
        this.parent = parent;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled || (parent != null && parent.isCanceled());
    }

    public <S> PendingResult<S> then(ResultTransform<? super R, S> transform) {
        return new PendingResult<>(() -> {
            PendingResult<S> next = transform.onSuccess(source.call());
            return next == null ? null : next.source.call();
        }, this);
    }

    public void andFinally(ResultCallbacks<? super R> callbacks) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isCanceled()) {
                return;
            }
            R result;
            try {
                result = source.call();
            } catch (Exception e) {
                callbacks.onFailure(new Status(CommonStatusCodes.INTERNAL_ERROR));
                return;
            }
            if (isCanceled()) {
                return;
            }
            if (result == null) {
                callbacks.onFailure(new Status(CommonStatusCodes.CANCELED));
            } else {
                callbacks.onSuccess(result);
            }
        });
    }
}
