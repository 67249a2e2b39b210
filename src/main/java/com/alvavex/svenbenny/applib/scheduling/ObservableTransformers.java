package com.alvavex.svenbenny.applib.scheduling;

import rx.Observable;

/**
 * Factory methods giving {@link Observable.Transformer} instances.
 */
public final class ObservableTransformers {

    /**
     * Useful when you want to process data on a background thread,
     * and then emit the data on main thread for UI updates.
     */
    public static <T> Observable.Transformer<T, T> ioMain() {
        // Every T shares the one raw-typed instance, so this cast is unchecked.
        return IoMainTransformer.INSTANCE;
    }
}
