/*
 * Holds jobs in a list kept sorted by descending priority, and every method that walks or changes
 * the list locks on the list itself. Collections.sort is stable, so jobs with equal priority keep
 * their insertion order. For example, apple(5), banana(10), cherry(5) are pulled as banana, apple,
 * cherry. pull with a predicate takes the first match in that order, which lets JobManager skip
 * jobs that can't run yet.
 */
package im.common.jobs;

import im.common.Ensure;
import im.common.Predicate;
import im.common.testing.TestBase;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import javax.annotation.Nullable;

import org.junit.Assert;
import org.junit.Test;

public class JobQueue<T extends Job>
{
	public static class Tests extends TestBase
	{
		private class TestJob implements Job
		{
			private final String _id;
			private final int _priority;
			public TestJob(String id, int priority)
			{
				_id = id;
				_priority = priority;
			}
			public String id()
			{
				return _id;
			}
			public int priority()
			{
				return _priority;
			}
			public void run()
			{}
			public String toString()
			{
				return "TestJob " + _id;
			}
		}
		@Test
		public void testOrder()
		{
			JobQueue<TestJob> queue = new JobQueue<TestJob>();
			Assert.assertNull(queue.peek());

			queue.add(new TestJob("apple", 5));
			queue.add(new TestJob("banana", 10));
			queue.add(new TestJob("cherry", 5));

			TestJob jobPeek = Ensure.notNull(queue.peek());
			Assert.assertEquals("banana", jobPeek.id());

			TestJob job1 = Ensure.notNull(queue.pull());
			Assert.assertEquals("banana", job1.id());

			TestJob job2 = Ensure.notNull(queue.pull());
			Assert.assertEquals("apple", job2.id());

			TestJob job3 = Ensure.notNull(queue.pull());
			Assert.assertEquals("cherry", job3.id());

			Assert.assertNull(queue.peek());
			Assert.assertNull(queue.pull());
		}
		@Test
		public void testPullWithCondition()
		{
			JobQueue<TestJob> queue = new JobQueue<TestJob>();

			queue.add(new TestJob("apple", 5));
			queue.add(new TestJob("banana", 10));
			queue.add(new TestJob("cherry", 5));

			TestJob jobA = Ensure.notNull(queue.pull(new Predicate<TestJob>()
			{
				public boolean apply(@Nullable TestJob input)
				{
					return Ensure.notNull(input).id().startsWith("a");
				}
			}));
			Assert.assertEquals("apple", jobA.id());
			Assert.assertEquals(2, queue.size());

			TestJob jobC = Ensure.notNull(queue.pull(new Predicate<TestJob>()
			{
				public boolean apply(@Nullable TestJob input)
				{
					return Ensure.notNull(input).id().startsWith("c");
				}
			}));
			Assert.assertEquals("cherry", jobC.id());
			Assert.assertEquals(1, queue.size());
		}
	}

	public static <S extends Job> JobQueue<S> create()
	{
		return new JobQueue<S>();
	}
	private final Comparator<T> _priorityComparer = new Comparator<T>()
	{
		public int compare(T o1, T o2)
		{
			// Reversing the operands sorts higher priorities first. For example, compare(apple 5,
			// banana 10) = 10 - 5 = 5, which is positive, so banana goes ahead of apple.
			return o2.priority() - o1.priority();
		}
	};

	private final LinkedList<T> _queue = new LinkedList<T>();

	private JobQueue() {}

	public void add(T job)
	{
		synchronized (_queue)
		{
			_queue.add(job);
			// The whole list is re-sorted on every add, which keeps the first element the
			// highest-priority, earliest-added job.
			Collections.sort(_queue, _priorityComparer);
		}
	}

	public boolean isEmpty()
	{
		return _queue.isEmpty();
	}

	@Nullable
	public T peek()
	{
		synchronized (_queue)
		{
			// Both peek and poll return null on an empty queue instead of throwing.
			return _queue.peekFirst();
		}
	}

	@Nullable
	public T pull()
	{
		synchronized (_queue)
		{
			return _queue.poll();
		}
	}

	@Nullable
	public T pull(Predicate<T> select)
	{
		synchronized (_queue)
		{
			for (T job : _queue)
			{
				if (select.apply(job))
				{
					// Returning right after the removal means the iterator is never advanced over
					// the changed list. Removal goes by equals, so it is the first element equal
					// to job that is removed.
					_queue.remove(job);
					return job;
				}
			}
			// Returns null when no job passes, and the queue is left unchanged.
			return null;
		}
	}

	public boolean remove(T job)
	{
		Ensure.notNull("job", job);
		synchronized (_queue)
		{
			// Returns true only if an equal job was found and removed.
			return _queue.remove(job);
		}
	}

	public int size()
	{
		return _queue.size();
	}
}
