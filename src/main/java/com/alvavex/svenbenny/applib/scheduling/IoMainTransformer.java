/*
 * Moves an Observable's subscription work onto the IO scheduler and delivers its emissions on the
 * Android main thread, using one shared stateless instance.
 */
package com.alvavex.svenbenny.applib.scheduling;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

final class IoMainTransformer implements Observable.Transformer {

    /**
     * Holds no state, so this single instance serves every caller of
     * ObservableTransformers.ioMain.
     */
    static final Observable.Transformer
            INSTANCE = new IoMainTransformer();

    @Override
    public Object call(Object observable) {
        return ((Observable) observable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private IoMainTransformer() {
        // prevent instantiation
    }
}
