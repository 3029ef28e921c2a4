/*
 * JUnit tests of Observable factories and operators. Most subscribe through ObservableTester and
 * compare a log such as "onNext: a; onNext: b; onCompleted". Others use hand-written observers
 * with a DeferredDisposer, sleeps or a WaitFlag to check cancellation, delivery order and that
 * observeOn never calls an observer from two threads at once.
 */
package im.common.rx;

import com.google.common.collect.ImmutableList;

import im.common.Disposable;
import im.common.Ensure;
import im.common.ProgramError;
import im.common.Threads;
import im.common.functions.Functions.Func1;
import im.common.testing.TestBase;
import im.common.threading.WaitFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ObservableTests extends TestBase
{
	@Test
	public void testDematerialize()
	{
		Observable<String> sourceRaw = Observable.fromArray(new String[] { "a", "b", "c" });
		// A round trip through materialize and dematerialize must give back the original events.
		Observable<String> source = sourceRaw.materialize().dematerialize();
		assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", ObservableTester.subscribeTo(source).waitForString());	
	}
	
	@Test
	public void testFromArray()
	{
		Observable<String> source = Observable.fromArray(new String[] { "a", "b", "c" });
		assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", ObservableTester.subscribeTo(source).waitForString());			
	}
	
	@Test
	public void testFromIterableSchedule()
	{
		List<String> list = ImmutableList.of("a", "b", "c", "d", "e"); 
		Observable<String> source = Observable.fromIterable(Ensure.notNull(list), Scheduler.newThread);
		final StringBuffer log = new StringBuffer();
		
		// The observer closes through a DeferredDisposer because it needs a handle to a
		// subscription that only exists once subscribe returns.
		final DeferredDisposer subscription = DeferredDisposer.create();
		subscription.setTo(source.subscribe(new ObserverBase<String>()
		{
			int count = 0;
			
			@Override
			public void onNext(String value)
			{
				log.append("onNext(" + value + ");");
				count++;
				if (count == 2)
					subscription.close();
			}
		}));
		
		// The sleep gives the background thread time to run; the iteration checks the cancel flag
		// before "c", so only two items are logged.
		Threads.sleep(1000);
		assertEquals("onNext(a);onNext(b);", log.toString());
	}
	
	@Test
	public void testGenerate()
	{		
		Observable<String> source = testGenerator();
		assertEquals("onNext: #1; onNext: #2; onNext: #3; onCompleted", ObservableTester.subscribeTo(source).waitForString());
	}
	
	@Test
	public void testGenerateWithUnsubscribe()
	{
		Observable<String> source = testGenerator();
		final StringBuilder log = new StringBuilder();
		
		final DeferredDisposer subscription = DeferredDisposer.create();
		subscription.setTo(source.subscribe(new ObserverBase<String>()
		{
			@Override public void onCompleted()
			{
				log.append("onCompleted;");
			}

			@Override public void onError(Throwable error)
			{
				log.append("onError;");
			}

			@Override public void onNext(String value)
			{
				log.append("onNext(" + value + ");");
				// Closing in the first onNext stops the generator before it schedules state 2, so
				// neither "#2" nor onCompleted may appear.
				subscription.close();
			}
		}));
		
		Threads.sleep(1000);
		assertEquals("onNext(#1);", log.toString());
	}
		
	private Observable<String> testGenerator()
	{
		// Starting at 1, the condition input < 4 lets 1, 2 and 3 through, giving "#1", "#2", "#3";
		// state 4 ends the sequence.
		return Observable.generate(1, 
			new Func1<Integer, Boolean>()
			{
				@Override
				public Boolean apply(Integer input)
				{
					return input < 4;
				}
			}, 
			new Func1<Integer, Integer>()
			{
				@Override
				public Integer apply(Integer input)
				{
					return input + 1;
				}			
			}, 
			new Func1<Integer, String>()
			{
				@Override
				public String apply(Integer input)
				{
					return "#" + input;
				}				
			}, 
			Scheduler.newThread);
	}
	
	@Test
	public void testMaterialize()
	{
		Observable<Notification<String>> source = Observable.fromArray(new String[] { "a", "b", "c" }).materialize();
		// Completion shows up as an onNext carrying an onCompleted notification.
		assertEquals("onNext: onNext(a); onNext: onNext(b); onNext: onNext(c); onNext: onCompleted", ObservableTester.subscribeTo(source).logString());			
	}
	
	@Test
	public void testMaterializeError()
	{
		Observable<Notification<String>> source = Observable.<String>error(new Exception("hi")).materialize();
		// The error also becomes a value, its text being the exception's toString().
		assertEquals("onNext: onError(java.lang.Exception: hi)", ObservableTester.subscribeTo(source).logString());			
	}

	@Test
	public void testObserveOn()
	{
		// With the immediate scheduler observeOn returns the source itself.
		Observable<String> source = Observable.fromArray(new String[] { "a", "b", "c" }).observeOn(Scheduler.immediate);
		assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", ObservableTester.subscribeTo(source).waitForString());
	}

	@Test
	public void testObserveOnNewThread()
	{
		Observable<String> source = Observable.fromArray(new String[] { "a", "b", "c" }).observeOn(Scheduler.newThread);
		assertEquals("onNext: a; onNext: b; onNext: c; onCompleted", ObservableTester.subscribeTo(source).waitForString());
	}
	
	@Test
	public void testObserveOnThreadPool()
	{
		// The ticker pushes 10000 values from its own thread as fast as it can, so many drains are
		// scheduled while others are still running.
		Observable<Integer> ticker = new Observable<Integer>()
		{
			@Override
			public Disposable subscribe(final Observer<Integer> observer)
			{
				Thread thread = new Thread()
				{
					@Override
					public void run()
					{
						for (int i = 0; i < 10000; i++)
							observer.onNext(i);
						observer.onCompleted();
					}
				};
				thread.start();
				return Disposable.empty;
			}				
		};
		final List<Integer> ticked = new ArrayList<>(10001);
		
		final WaitFlag waitFlag = WaitFlag.create();
		final AtomicInteger reEntryCount = new AtomicInteger();
		
		ticker.observeOn(Scheduler.newThread).subscribe(new ObserverBase<Integer>()
		{
			// Counts callers inside onNext at once; any value above 1 means two drains overlapped.
			private final AtomicInteger inOnNext = new AtomicInteger();
			
			@Override public void onCompleted()
			{
				waitFlag.set();
			}

			@Override public void onNext(Integer value)
			{
				int entries = inOnNext.incrementAndGet();
				if (entries > 1)
					reEntryCount.incrementAndGet();
				
				synchronized (ticked)
				{
					ticked.add(value);
				}
				
				inOnNext.decrementAndGet();
			}
		});
		
		waitFlag.waitFor();
		
		System.out.println("Number of re-entries " + reEntryCount);
		assertEquals(10000, ticked.size());
		
		// Values must arrive in the order the ticker sent them.
		for (int i = 0; i < ticked.size(); i++)
			assertEquals(i, ticked.get(i).intValue());
		
		assertEquals(0, reEntryCount.get());
	}

	/**
	 * The timeout keeps a blocking first() from hanging the test run.
	 */
	@Test(timeout = 10000)
	public void testFirstOfAnEmptyOrFailedSequenceThrows()
	{
		try
		{
			// An empty array completes with no value, which first() reports as a ProgramError
			// saying "got no value".
			Observable.fromArray(new String[0]).first();
			fail("first() of an empty sequence returned");
		}
		catch (ProgramError expected)
		{
		}
		try
		{
			Observable.<String>error(new Exception("hi")).first();
			fail("first() of a failed sequence returned");
		}
		catch (ProgramError expected)
		{
			// The error's toString(), "java.lang.Exception: hi", is carried into the thrown
			// message.
			assertContains("hi", expected.getMessage());
		}
	}

	@Test
	public void testToListOfASequenceThatFailsPartwayThrows()
	{
		// The source sends one value and then fails, all within subscribe.
		Observable<String> source = new Observable<String>()
		{
			@Override
			public Disposable subscribe(Observer<String> observer)
			{
				observer.onNext("a");
				observer.onError(new Exception("broken"));
				return Disposable.empty;
			}
		};
		try
		{
			source.toList();
			fail("toList() of a failed sequence returned");
		}
		catch (ProgramError expected)
		{
			assertContains("broken", expected.getMessage());
		}
	}
}
