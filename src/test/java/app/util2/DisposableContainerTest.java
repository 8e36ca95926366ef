/*
 * Tests DisposableContainer's three ways of ending work. clear disposes the members and keeps
 * accepting new ones. dispose ends the container for good, after which add disposes each newcomer
 * at once and returns false. clearAsync disposes nothing; it waits and emits true once every
 * member is disposed.
 */
package app.util2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DisposableContainerTest {
    /** Refreshing and pausing clear the queue and keep using it; after dispose, new work is cancelled at once. */
    @Test
    public void clearDisposesTheMembersAndKeepsTheContainerLive() {
        DisposableContainer queue = new DisposableContainer();
        Disposable first = Disposables.empty();
        queue.add(first);
        queue.clear();
        assertTrue(first.isDisposed());
        Disposable second = Disposables.empty();
        assertTrue(queue.add(second));
        assertFalse(second.isDisposed());
        queue.dispose();
        assertTrue(second.isDisposed());
        Disposable late = Disposables.empty();
        assertFalse(queue.add(late));
        assertTrue(late.isDisposed());
    }

    /** The refresh spinner and the flow.json dump wait in clearAsync until every queued request has finished. */
    @Test
    public void clearAsyncEmitsTrueOnceEveryMemberIsDone() throws InterruptedException {
        DisposableContainer queue = new DisposableContainer();
        Disposable request = Disposables.empty();
        queue.add(request);
        // subscribeOn io keeps the wait off the test thread, which is then free to dispose the
        // member itself.
        TestObserver<Boolean> done = queue.clearAsync().subscribeOn(Schedulers.io()).test();
        // 200 ms with no terminal event shows the emission waits for the member, and the member is
        // still undisposed, so clearAsync does not dispose it.
        assertFalse(done.awaitTerminalEvent(200, TimeUnit.MILLISECONDS));
        assertFalse(request.isDisposed());
        // Disposing the only member releases the single true.
        request.dispose();
        assertTrue(done.awaitTerminalEvent(5, TimeUnit.SECONDS));
        done.assertResult(true);
    }
}
