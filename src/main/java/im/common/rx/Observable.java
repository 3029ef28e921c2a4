/*
 * Push-based sequences: a subclass supplies subscribe(Observer), and everything else is built on
 * that. Factory methods turn arrays, iterables, a single function call and a state machine into
 * sources. Operator methods such as select, where, observeOn, subscribeOn and materialize return a
 * new Observable whose subscribe subscribes to this one through an adapter observer that hands
 * events on. Blocking helpers (each, first, single, toList) subscribe, then make the calling
 * thread wait on a flag or future until a terminal event arrives. Whether events arrive inside
 * subscribe or later on another thread depends on the source and on any scheduler given.
 */
package im.common.rx;

import im.common.Disposable;
import im.common.Ensure;
import im.common.Errors;
import im.common.Lazy;
import im.common.Predicate;
import im.common.ProgramError;
import im.common.ThreadPool;
import im.common.ValueResult;
import im.common.collections.ArrayEx;
import im.common.collections.ListEx;
import im.common.functions.Actions.Action;
import im.common.functions.Actions.Action1;
import im.common.functions.Functions;
import im.common.functions.Functions.Func;
import im.common.functions.Functions.Func1;
import im.common.threading.CancelFlag;
import im.common.threading.FutureValue;
import im.common.threading.WaitFlag;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

public abstract class Observable<T>
{
	public static <T> Observable<T> error(final Throwable error)
	{
		return new ErrorObservable<T>(error);
	}
	
	public static <T> Observable<T> fromArray(T[] items)
	{
		return fromIterable(ArrayEx.<T>toIterable(items));
	}
	
	/**
	 * Iteration runs on the subscribing thread, so every item and the terminal event are delivered
	 * before subscribe returns; the cancel flag passed along is CancelFlag.dummy and the caller
	 * gets Disposable.empty.
	 */
	public static <T> Observable<T> fromIterable(final Iterable<T> iterable)
	{
		return new Observable<T>()
		{
			@Override
			public Disposable subscribe(Observer<T> observer)
			{
				fromIterableRun(iterable, observer, CancelFlag.dummy);
				return Disposable.empty;
			}			
		};
	}
	
	/**
	 * The whole iteration runs as one scheduled action, and subscribe returns at once with a
	 * disposable built from a fresh cancel flag, which fromIterableRun checks before each item.
	 */
	public static <T> Observable<T> fromIterable(final Iterable<T> iterable, final Scheduler scheduler)
	{
		return new Observable<T>()
		{
			@Override
			public Disposable subscribe(final Observer<T> observer)
			{
				final CancelFlag cancelFlag = CancelFlag.create();
				scheduler.schedule(new Action()
				{
					@Override
					public void run()
					{
						fromIterableRun(iterable, observer, cancelFlag);
					}
				});
				return Disposables.cancel(cancelFlag);
			}			
		};
	}
	
	/**
	 * When cancelled, the loop returns without sending onCompleted or onError, so a cancelled
	 * observer sees no terminal event.
	 */
	private static <T> void fromIterableRun(Iterable<T> iterable, Observer<T> observer, CancelFlag cancelFlag)
	{
		// Exceptions from the iterator, from Ensure.notNull or from the observer's own callbacks
		// all end up in observer.onError.
		try
		{
			for (T item : iterable)
			{
				if (cancelFlag.isSet())
					return;
				
				observer.onNext(Ensure.notNull(item));
			}
			observer.onCompleted();
		}
		catch (Throwable ex)
		{
			observer.onError(ex);
		}		
	}
	
	/**
	 * The function starts on the thread pool when fromSync is called, not when someone subscribes;
	 * its value or exception is pushed into the returned AsyncSubject.
	 */
	public static <T> Observable<T> fromSync(final Func<T> function)
	{
		final AsyncSubject<T> output = AsyncSubject.create();
		
		ThreadPool.run(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					output.onNext(Ensure.notNull(function.run()));
					output.onCompleted();
				}
				catch (Throwable error)
				{
					output.onError(error);
				}
			}
		});
		
		return output;
	}
	
	public static <TState, TResult> Observable<TResult> generate(
		final TState initialState, 
		final Func1<TState, Boolean> condition, 
		final Func1<TState, TState> iterate, 
		final Func1<TState, TResult> resultSelector)
	{
		// With Scheduler.immediate, Generator.start runs the whole loop inside subscribe.
		return generate(initialState, condition, iterate, resultSelector, Scheduler.immediate);
	}
	
	public static <TState, TResult> Observable<TResult> generate(
		final TState initialState, 
		final Func1<TState, Boolean> condition, 
		final Func1<TState, TState> iterate, 
		final Func1<TState, TResult> resultSelector,
		final Scheduler scheduler)
	{
		return new Observable<TResult>()
		{
			@Override
			public Disposable subscribe(Observer<TResult> observer)
			{
				// Each subscription gets its own generator and cancel flag, so two subscribers run
				// independent state sequences from initialState.
				CancelFlag cancelFlag = CancelFlag.create();
				Generator<TState, TResult> generator = 
					new Generator<TState, TResult>(observer, condition, iterate, resultSelector, scheduler, cancelFlag);
				
				generator.start(initialState);
				return Disposables.cancel(cancelFlag);
			}			
		};
	}
	
	/**
	 * Blocks the caller until the sequence ends; action runs on whatever thread the source
	 * delivers on, and an error is rethrown here wrapped by ProgramError.insteadOf.
	 */
	public void each(final Action1<T> action)
	{
		final AtomicReference<Throwable> throwableHolder = new AtomicReference<Throwable>();
		
		final WaitFlag flag = WaitFlag.create();
		
		subscribe(new ObserverBase<T>()
		{
			@Override public void onCompleted()
			{
				flag.set();
			}
			
			@Override public void onError(Throwable error)
			{
				throwableHolder.set(error);
				flag.set();
			}
			
			@Override public void onNext(T value)
			{
				action.run(value);
			}
		});
		
		// A source that never completes or fails keeps the caller blocked here for good.
		flag.waitForever();
		
		Throwable throwable = throwableHolder.get();
		if (throwable != null)
			throw ProgramError.insteadOf(throwable);
	}
	
	public T first()
	{
		// All three handlers below report through setFirstTime on this one FutureValue, and
		// result.get() blocks until one of them has.
		final FutureValue<ValueResult<T>> result = FutureValue.create();
		
		Action1<T> handler = new Action1<T>()
		{
			@Override
			public void run(T args)
			{
				result.setFirstTime(ValueResult.success(args));
			}			
		};
		
		Action1<Throwable> errorHandler = new Action1<Throwable>()
		{
			@Override
			public void run(Throwable error)
			{
				// The message is error.toString(), so an Exception("hi") gives
				// "java.lang.Exception: hi".
				result.setFirstTime(ValueResult.<T>failure(Ensure.notNull(error.toString())));
			}
		};
		
		Action completionHandler = new Action()
		{
			@Override
			public void run()
			{
				result.setFirstTime(ValueResult.<T>failure("got no value"));
			}
		};
		
		Disposable subscription = subscribe(handler, errorHandler, completionHandler);
		ValueResult<T> answer = result.get();
		// The subscription is closed only after an answer is in; for a synchronous source
		// subscribe has already run to the end by then.
		subscription.close();
		if (answer.failed())
			throw ProgramError.withMessage(answer.errorMessage());
		return Ensure.notNull(answer.value());
	}
	
	/**
	 * Each event of this sequence, completion and error included, becomes an onNext carrying a
	 * Notification, as in the tests where a, b, c yields four notifications.
	 */
	public ObservableNotification<T> materialize()
	{
		return new ObservableNotification<T>()
		{
			@Override
			public Disposable subscribe(Observer<Notification<T>> observer)
			{
				return Observable.this.subscribe(new Materializer<T>(observer));
			}			
		};
	}
	
	public Observable<T> observeOn(final Scheduler scheduler)
	{
		// An immediate scheduler would deliver on the producing thread anyway, so no wrapping is
		// needed.
		if (scheduler.isImmediate)
			return this;
		
		return new Observable<T>()
		{
			@Override
			public Disposable subscribe(final Observer<T> observer)
			{
				// Materializing lets completion and errors go through the same queue as values, so
				// they keep their place after the last value.
				return Observable.this.materialize().subscribe(new ObserverBase<Notification<T>>()
				{
					private final Queue<Notification<T>> queue = new ArrayDeque<Notification<T>>();
					
					@Override
					public void onNext(final Notification<T> notification)
					{
						// The producer only enqueues under the lock; delivery happens in a
						// separate scheduled drain.
						synchronized (queue)
						{
							queue.add(notification);
						}
						
						scheduler.schedule(new Action()
						{
							@Override public void run()
							{
								// Each drain holds the queue lock while calling the observer, so
								// drains on different threads never call it at once and deliver in
								// queue order; a drain may find the queue empty because an earlier
								// drain already took its item.
								synchronized (queue)
								{
									while (true)
									{
										Notification<T> notification = queue.poll();
										if (notification == null)
											break;
									
										notification.accept(observer);
									}
								}
							}
						});
					}					
				});
			}
		};
	}
	
	public <TOut> Observable<TOut> select(final Func1<T, TOut> theFunction)
	{
		return new Observable<TOut>()
		{
			@Override public Disposable subscribe(Observer<TOut> observer)
			{
				// Selector subscribes to this Observable in its constructor and is itself the
				// Disposable returned.
				return new Selector<T, TOut>(theFunction, Observable.this, observer);
			}
		};
	}
	
	/**
	 * If Observable fires exactly one value, return that value. If Observable fires any other than one
	 * value, throw an exception.
	 */
	public T single()
	{
		// _hasResult and _result live in the anonymous observer, so each call to single counts
		// values on its own; result.get() below blocks until the observer has set an outcome.
		final FutureValue<ValueResult<T>> result = FutureValue.create();
		
		subscribe(new Observer<T>()
		{
			private boolean _hasResult = false;
			@Nullable private T _result = null;
			
			@Override public void onCompleted()
			{
				if (_hasResult)
					result.set(ValueResult.success(Ensure.notNull(_result)));
				else
					result.set(ValueResult.<T>failure("got no value"));
			}

			@Override public void onError(Throwable value)
			{
				result.set(ValueResult.<T>failure(Ensure.notNull(value.toString())));
			}

			@Override public void onNext(T value)
			{
				if (_hasResult)
					result.set(ValueResult.<T>failure("got more than one value"));
				_hasResult = true;
				_result = value;
			}
		});
		
		ValueResult<T> check = result.get();
		if (check.failed())
			throw ProgramError.withMessage(check.errorMessage());
		return Ensure.notNull(check.value());
	}
	
	public Disposable subscribe(Action1<T> onNext)
	{
		// Handlers left null are skipped by FunctionObserver, except a missing error handler,
		// which sends the error to Errors.handle.
		return subscribe(new FunctionObserver<T>(onNext, null, null));
	}
	
	public Disposable subscribe(Action1<T> onNext, Action1<Throwable> onError)
	{
		return subscribe(new FunctionObserver<T>(onNext, onError, null));
	}
	
	public Disposable subscribe(Action1<T> onNext, Action1<Throwable> onError, Action onCompleted)
	{
		return subscribe(new FunctionObserver<T>(onNext, onError, onCompleted));
	}
	
	public abstract Disposable subscribe(Observer<T> observer);
	
	public Observable<T> subscribeOn(final Scheduler scheduler)
	{
		if (scheduler.isImmediate)
			return this;
		
		return new Observable<T>()
		{
			@Override
			public Disposable subscribe(final Observer<T> observer)
			{
				// The real subscription only exists after the scheduled action has run, so the
				// caller gets a DeferredDisposer that setTo fills in later.
				final DeferredDisposer disposer = DeferredDisposer.create();
				
				scheduler.schedule(new Action()
				{
					@Override
					public void run()
					{
						try
						{
							final Disposable subscription = Observable.this.subscribe(observer);
							// Closing is itself scheduled, so the source subscription is closed on
							// the same scheduler it was opened on.
							disposer.setTo(new Disposable()
							{
								@Override
								public void close()
								{
									scheduler.schedule(new Action()
									{
										@Override
										public void run()
										{
											subscription.close();										
										}										
									});
								}								
							});
						}
						catch (Throwable ex) 
						{
							// A failure while subscribing to the source is reported to the
							// observer instead of escaping on the scheduler's thread.
							observer.onError(ex);
						}
					}					
				});
				
				return disposer;
			}
		};
	}
	
	public Iterable<T> toIterable()
	{
		return new Iterable<T>()
		{
			// Nothing is subscribed until iterator() calls list.value(), which builds the list
			// through create() and toListAll().
			private final Lazy<List<T>> list = new Lazy<List<T>>()
			{
				@Override
				protected List<T> create()
				{
					return toListAll();
				}				
			};
			
			@Override
			public Iterator<T> iterator()
			{
				return Ensure.notNull(list.value().iterator());
			}
		};
	}
	
	/**
	 * Blocks until the source ends, then copies the collected items into the returned list.
	 */
	public List<T> toList()
	{
		return ListEx.toList(toIterable());
	}

	private List<T> toListAll()
	{
		final FutureValue<List<T>> result = FutureValue.create();
		final AtomicReference<Throwable> throwableHolder = new AtomicReference<Throwable>();
		
		Disposable subscription = subscribe(new Observer<T>() 
		{
			// One list per subscription; items collected before an error are discarded when the
			// error is rethrown.
			private final List<T> items = new ArrayList<T>(); 

			@Override
			public void onCompleted()
			{
				result.setFirstTime(items);
			}

			@Override
			public void onError(Throwable theThrowable)
			{
				// Calling onCompleted after storing the throwable releases result.get() below; the
				// error is thrown only after the subscription is closed.
				throwableHolder.set(theThrowable);
				onCompleted();
			}

			@Override
			public void onNext(T value)
			{
				items.add(value);
			}			
		});
		
		List<T> answer = result.get();
		subscription.close();
		Throwable throwable = throwableHolder.get();
		if (throwable != null)
			throw ProgramError.insteadOf(throwable);
		return answer;	
	}
	
	public Observable<T> where(final Predicate<T> predicate)
	{
		return new Observable<T>()
		{
			@Override public Disposable subscribe(Observer<T> observer)
			{
				// Filterer subscribes to this Observable in its constructor and is the Disposable
				// returned.
				return new Filterer<T>(predicate, Observable.this, observer); 
			}
		};
	}
	
	/////////////////
	
	private static class Filterer<T> implements Disposable, Observer<T>
	{
		/**
		 * Set by the first terminal event, so only one onCompleted or onError is ever forwarded.
		 */
		private boolean _isCompleted;
		private final Observer<T> _output;
		private final Predicate<T> _predicate;
		private final Disposable _subscription;
		
		public Filterer(Predicate<T> predicate, Observable<T> source, Observer<T> output)
		{
			_predicate = predicate;
			_output = output;
			// _predicate and _output are assigned before subscribing because a synchronous source
			// calls back into this object during subscribe.
			_subscription = source.subscribe(this);
		}
		
		@Override
		public void close()
		{
			_subscription.close();
		}

		@Override
		public void onCompleted()
		{
			if (_isCompleted)
				return;
			_isCompleted = true;
			_output.onCompleted();
		}

		@Override
		public void onError(Throwable value)
		{
			if (_isCompleted)
				return;
			_isCompleted = true;
			_output.onError(value);
		}

		@Override
		public void onNext(T value)
		{
			try
			{
				if (_predicate.apply(value))
					_output.onNext(value);
			}
			catch (Exception theException)
			{
				// A throwing predicate ends the output sequence with that exception as its error.
				onError(theException);
			}
		}		
	}
	
	private static class FunctionObserver<T> implements Observer<T>
	{
		@Nullable private final Action _completionHandler;
		@Nullable private final Action1<Throwable> _errorHandler;
		@Nullable private final Action1<T> _onNextHandler;
		
		public FunctionObserver(@Nullable Action1<T> onNext, @Nullable Action1<Throwable> onError, @Nullable Action onCompleted)
		{
			_onNextHandler = onNext;
			_errorHandler = onError;
			_completionHandler = onCompleted;
		}
		
		@Override
		public void onCompleted()
		{
			Action handler = _completionHandler;
			if (handler != null)
				handler.run();
		}

		@Override
		public void onError(Throwable value)
		{
			Action1<Throwable> handler = _errorHandler;
			if (handler != null)
				handler.run(value);
			else
				Errors.handle(value);
		}

		@Override
		public void onNext(T value)
		{
			Action1<T> handler = _onNextHandler;
			if (handler != null)
				handler.run(value);
		}
	}

	/**
	 * Steps a state through condition, resultSelector and iterate; with state 1, condition below 4
	 * and iterate +1 it emits results for 1, 2, 3 and completes when 4 fails the condition.
	 */
	private static class Generator<TState, TResult>
	{
		private final CancelFlag cancelFlag;
		private final Func1<TState, Boolean> condition;
		private final Func1<TState, TState> iterate;
		private final Observer<TResult> observer;
		private final Func1<TState, TResult> resultSelector;
		private final Scheduler scheduler;
		
		public Generator(
			Observer<TResult> observer, 
			Func1<TState, Boolean> condition, 
			Func1<TState, TState> iterate, 
			Func1<TState, TResult> resultSelector, 
			Scheduler scheduler, 
			CancelFlag cancelFlag)
		{
			this.observer = observer;
			this.condition = condition;
			this.iterate = iterate;
			this.resultSelector = resultSelector;
			this.scheduler = scheduler;
			this.cancelFlag = cancelFlag;
		}

		/**
		 * One step per scheduled action: test, emit, advance, then schedule the next step.
		 */
		private void next(final TState state)
		{
			if (cancelFlag.isSet())
				return; 
			
		    if (!Functions.call(condition, state))
		    {
		    	observer.onCompleted();
		    }
		    else
		    {
		    	observer.onNext(Functions.call(resultSelector, state));
		    	TState nextState = Functions.call(iterate, state);
		    	// Rechecked after emitting so that closing inside onNext stops the chain before
		    	// another step is scheduled.
		    	if (cancelFlag.isSet())
		    		return;
		    	scheduleNext(nextState);
		    }
		}
		
		private void scheduleNext(final TState state)
		{
			scheduler.schedule(new Action()
			{
				@Override
				public void run()
				{
					Generator.this.next(state);
				}				
			});
		}
		
		public void start(TState initialState)
		{
			// The immediate branch loops in place, checking cancellation before and after each
			// emission.
			if (scheduler.isImmediate)
			{
				TState state = initialState;
				while (Functions.call(condition, state))
				{
					if (cancelFlag.isSet())
						return;
					
					observer.onNext(Functions.call(resultSelector, state));
					if (cancelFlag.isSet())
						return;
					
					state = Functions.call(iterate, state);
				}
				observer.onCompleted();
			}
			else
			{
				scheduleNext(initialState);				
			}
		}
	}

	private static class Selector<TIn, TOut> implements Disposable, Observer<TIn>
	{
		/**
		 * Guards onNext as well as the terminal events, so after the mapping function throws no
		 * further values are forwarded.
		 */
		private boolean _isCompleted = false;
		private final Observer<TOut> _output;
		private final Disposable _subscription;
		private final Func1<TIn, TOut> _theFunction;
		
		public Selector(Func1<TIn, TOut> theFunction, Observable<TIn> source, Observer<TOut> output)
		{
			_theFunction = theFunction;
			_output = output;
			_subscription = source.subscribe(this);
		}
		
		@Override
		public void close()
		{
			_subscription.close();
		}

		@Override
		public void onCompleted()
		{
			if (_isCompleted)
				return;
			_isCompleted = true;
			_output.onCompleted();
		}

		@Override
		public void onError(Throwable value)
		{
			if (_isCompleted)
				return;
			_isCompleted = true;
			_output.onError(value);
		}

		@Override
		public void onNext(TIn value)
		{
			if (_isCompleted)
				return;
			try
			{
				// An exception from the function is turned into onError on the output.
				_output.onNext(_theFunction.apply(value));
			}
			catch (Exception theException)
			{
				onError(Ensure.notNull(theException));
			}
		}		
	}
}
