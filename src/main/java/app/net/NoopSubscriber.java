/*
 * Completes each subscriber at once without emitting any items, giving an empty source.
 */
package app.net;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

class NoopSubscriber implements ObservableOnSubscribe<Object> {
    @Override
    public void subscribe(ObservableEmitter<Object> emitter) {
        emitter.onComplete();
    }
}
