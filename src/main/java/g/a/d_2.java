/*
 * Emitter-driven source whose subscribe may throw only IOException as a checked exception.
 */
package g.a;

import java.io.IOException;

public interface d_2<T> extends io.reactivex.ObservableOnSubscribe<T> {
    void subscribe(io.reactivex.ObservableEmitter<T> emitter) throws IOException;
}
