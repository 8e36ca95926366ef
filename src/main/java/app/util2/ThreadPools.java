/*
 * Builds thread pools whose queue pushes the executor to add threads before queueing, names their
 * threads, and counts submitted tasks. TrackingExecutor.create picks sizes from a type code,
 * TaskQueue holds a back-reference to its executor so offer can compare pool size with the
 * maximum, and NamedThreadFactory makes the named, prioritised workers.
 */
package app.util2;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

public final class ThreadPools {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Map<Integer, Map<Integer, ExecutorService>> pools =
            new HashMap<>();
    public static final int cpuCount;

    static {
        new ConcurrentHashMap<>();
        cpuCount = Runtime.getRuntime().availableProcessors();
        new Timer();
    }

    public static final class TrackingExecutor extends ThreadPoolExecutor {
        public TaskQueue taskQueue;
        public final AtomicInteger activeCount = new AtomicInteger();

        public TrackingExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit timeUnit, TaskQueue workQueue, ThreadFactory threadFactory) {
            super(corePoolSize, maxPoolSize, keepAliveTime, timeUnit, workQueue, threadFactory);
            workQueue.executor = this;
            taskQueue = workQueue;
        }

        /**
         * Negative codes pick a preset; any positive type is a fixed pool of that many threads. A
         * type of 0 or another negative value reaches the fixed branch and the ThreadPoolExecutor
         * constructor throws IllegalArgumentException.
         */
        public static ExecutorService create(int type, int priority) {
            ExecutorService executor;
            switch (type) {
                case -1: // single
                    executor = new TrackingExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                            new TaskQueue(), new NamedThreadFactory("single", priority));
                    break;
                case -2: // cached
                    executor = new TrackingExecutor(0, 128, 60L, TimeUnit.SECONDS,
                            new TaskQueue(true), new NamedThreadFactory("cached", priority));
                    break;
                case -4: // io
                    // With 4 processors io gets 9 threads and cpu runs 5 core threads growing to
                    // 9.
                    int maxIoThreads = (cpuCount * 2) + 1;
                    executor = new TrackingExecutor(maxIoThreads, maxIoThreads, 30L, TimeUnit.SECONDS,
                            new TaskQueue(), new NamedThreadFactory("io", priority));
                    break;
                case -8: // cpu
                    executor = new TrackingExecutor(cpuCount + 1, (cpuCount * 2) + 1,
                            30L, TimeUnit.SECONDS, new TaskQueue(true), new NamedThreadFactory("cpu", priority));
                    break;
                default: // fixed
                    executor = new TrackingExecutor(type, type, 0L, TimeUnit.MILLISECONDS,
                            new TaskQueue(),
                            new NamedThreadFactory("fixed(" + type + ")", priority));
            }
            return executor;
        }

        @Override
        public void afterExecute(Runnable r, Throwable t) {
            // afterExecute runs after each task, even one that throws, so the count pairs with the
            // increment in execute.
            activeCount.decrementAndGet();
            super.afterExecute(r, t);
        }

        @Override
        public void execute(Runnable command) {
            // Tasks submitted after shutdown are dropped silently instead of rejected.
            if (isShutdown()) {
                return;
            }

            activeCount.incrementAndGet();
            try {
                super.execute(command);
            } catch (RejectedExecutionException ex) {
                // Reached when offer returned false but no thread could be added, as at the
                // maximum pool size, where offer queues the task; it still counts as active until
                // it runs.
                taskQueue.offer(command);
            } catch (Throwable ignored) {
                activeCount.decrementAndGet();
            }
        }
    }

    public static final class TaskQueue extends LinkedBlockingQueue<Runnable> {
        // must be a "volatile" variable
        public volatile TrackingExecutor executor;
        /**
         * Integer.MAX_VALUE means the queue size never reaches capacity, so tasks always queue;
         * capacity 0 (the cached and cpu pools) makes every offer below the maximum pool size fail
         * so a new thread starts first.
         */
        public int capacity = Integer.MAX_VALUE;

        public TaskQueue() {
        }

        public TaskQueue(boolean cache) {
            // 根据需要并发时，将优先创建线程
            if (cache) {
                capacity = 0;
            }
        }


        @Override
        public boolean offer(Runnable runnable) {
            // returning false makes the executor start another thread
            if (capacity <= size() && // 当前workQueue大小
                    executor != null &&
                    executor.getPoolSize() < executor.getMaximumPoolSize()) {
                return false;
            }
            // With a null executor, before the TrackingExecutor constructor sets it, offer always
            // reaches this plain queueing.
            return super.offer(runnable);
        }

        @Override
        public Stream<Runnable> stream() {
            return null;
        }

        @Override
        public Stream<Runnable> parallelStream() {
            return null;
        }
    }

    public static final class NamedThreadFactory extends AtomicLong implements ThreadFactory {
        public static final AtomicInteger poolNumber = new AtomicInteger(1);
        public final String namePrefix;
        public final int priority;

        /**
         * poolNumber is shared by all factories, while the inherited AtomicLong value numbers this
         * factory's threads from 0, as in "io-pool-3-thread-0".
         */
        public NamedThreadFactory(String namePrefix, int priority) {
            this.namePrefix = namePrefix + "-pool-" +
                    poolNumber.getAndIncrement() + "-thread-";
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, namePrefix + getAndIncrement()) {
                @Override
                public void run() {
                    // Any throwable from the task loop is swallowed, so the thread ends normally.
                    try {
                        super.run();
                    } catch (Throwable ignored) {
                    }
                }
            };
            // Non-daemon threads keep the JVM alive while running; setPriority throws
            // IllegalArgumentException for a priority outside 1 to 10.
            t.setDaemon(false);
            t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    System.out.println(e);
                }
            });
            t.setPriority(priority);
            return t;
        }
    }
}
