package g.a;

import java.io.IOException;

/**
 * Push-style source; it may throw IOException from its emitting code.
 */
public interface d_2<T> {
    void subscribe(c<T> emitter) throws IOException;
}
