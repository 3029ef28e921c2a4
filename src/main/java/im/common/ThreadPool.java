/*
 * Runs tasks on a cached pool of daemon threads. Delayed tasks go through a one-thread scheduled
 * executor that hands each task to the pool when its time comes. A delayed task and its Token
 * share an AtomicBoolean, and whichever of the timer and reschedule claims it first decides
 * whether the task runs now or is scheduled again. Both executors are made lazily under the class
 * lock and made again once shut down.
 */
package im.common;

import im.common.time.TimeSpan;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

/** The shared pool of worker threads. After shutdown() it is made anew on its next use. */
public final class ThreadPool
{
	/** A task waiting for its time; it can be moved until it has started. */
	public static class Token
	{
		/**
		 * Already claimed and with no task, so rescheduling it always fails.
		 */
		public static final Token empty = new Token(null, new AtomicBoolean(true), null);

		private final AtomicBoolean _claimed;
		private final @Nullable Runnable _task;
		private final @Nullable Future<?> _future;

		private Token(@Nullable Runnable task, AtomicBoolean claimed, @Nullable Future<?> future)
		{
			_task = task;
			_claimed = claimed;
			_future = future;
		}

		public ValueResult<Token> reschedule(TimeSpan delay)
		{
			if (!_claimed.compareAndSet(false, true))
				return Result.failure("the task has already started");
			// cancel(false) need not stop the old timer entry; if it still fires, the claim made
			// above makes it skip the task.
			Ensure.notNull(_future).cancel(false);
			return Result.success(run(Ensure.notNull(_task), delay));
		}
	}

	private static final ThreadFactory _threadFactory = new ThreadFactory()
	{
		@Override
		public Thread newThread(Runnable runnable)
		{
			Thread thread = new Thread(runnable);
			// Daemon threads do not keep the JVM alive after the main thread ends.
			thread.setDaemon(true);
			return thread;
		}
	};

	private static volatile @Nullable ExecutorService _pool;
	private static @Nullable ScheduledThreadPoolExecutor _timer;

	public static boolean awaitTermination(TimeSpan maxTime)
	{
		ExecutorService pool = _pool;
		try
		{
			// With no pool made yet there is nothing to wait for, so the answer is true.
			return pool == null || pool.awaitTermination(maxTime.milliseconds(), TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException theException)
		{
			throw ProgramError.insteadOf(theException);
		}
	}

	private static synchronized ExecutorService pool()
	{
		ExecutorService pool = _pool;
		if (pool == null || pool.isShutdown())
			_pool = pool = Executors.newCachedThreadPool(_threadFactory);
		return pool;
	}

	public static void run(Runnable task)
	{
		pool().execute(task);
	}

	public static Token run(final Runnable task, TimeSpan delay)
	{
		final AtomicBoolean claimed = new AtomicBoolean();
		Future<?> future = timer().schedule(new Runnable()
		{
			@Override
			public void run()
			{
				// The timer only claims and hands over, so its single thread is never held by a
				// long task.
				if (claimed.compareAndSet(false, true))
					ThreadPool.run(task);
			}
		}, delay.milliseconds(), TimeUnit.MILLISECONDS);
		return new Token(task, claimed, future);
	}

	public static synchronized void shutdown()
	{
		if (_timer != null)
			_timer.shutdownNow();
		if (_pool != null)
			_pool.shutdown();
	}

	private static synchronized ScheduledExecutorService timer()
	{
		ScheduledThreadPoolExecutor timer = _timer;
		if (timer == null || timer.isShutdown())
			_timer = timer = new ScheduledThreadPoolExecutor(1, _threadFactory);
		return timer;
	}

	private ThreadPool() {}
}
