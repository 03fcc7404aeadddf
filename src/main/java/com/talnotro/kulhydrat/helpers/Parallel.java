package com.talnotro.kulhydrat.helpers;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Parallel{

	//Finds number of logical CPU's on host system
	static final int nCPU = Runtime.getRuntime().availableProcessors();

	/**
	 * {@link Iterable} forEach replacement. Runs parallel for each item.
	 * @param elements El (elements), to perform action on.
	 * @param body     LoopBody, which runs for each element.
	 * @param <T> Type of objects, which {@link LoopBody} can use.
	 */
	public static <T> void ForEach(Iterable<T> elements, final LoopBody<T> body){
		// Uses one pool thread per logical CPU.
		ForEach(elements, body, nCPU);
	}

	/**
	 * {@link Iterable} forEach replacement. Runs in parallel for each item.
	 * @param elements       El (elements), to perform action on.
	 * @param body           Loop body, which runs for each element.
	 * @param threadCount    Number of nThreads to execute elements over.
	 * @param <T>            Type of objects, which {@link LoopBody} can use.
	 */
	public static <T> void ForEach(Iterable<T> elements, final LoopBody<T> body, int threadCount){
		// threadCount must be positive, because newFixedThreadPool rejects zero or negative sizes.
		// An empty iterable submits nothing and returns at once.
		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		List<Future<?>> futures = new LinkedList<>();
		for(final T el : elements) {
			// Tasks run in no fixed order, so body must be thread-safe.
			futures.add(executor.submit(() -> {
				body.run(el);
			}));
		}

		// Waits for every task, in submit order. A failing task is only printed, and the loop
		// still waits for the rest, so this method returns only after all tasks have ended.
		for(Future<?> future : futures){
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				System.out.println(e);
			}
		}

		// Shutdown comes after all waits, so no task is still running when the method returns.
		executor.shutdown();
	}

	/**
	 * Parallel for loop implementation
	 * Executes given {@link IntLoopBody} in parallel using {@link Thread nThreads}
	 * @param fromInclusive  Index, to start loop from, this index is included.
	 * @param toExclusive    Index, to end loop at - this index is not included.
	 * @param body           {@link IntLoopBody} to execute over ranges.
	 */
	public static void For(int fromInclusive, int toExclusive, final IntLoopBody body){
		// An empty range runs nothing; the chunking below needs at least one index.
		int size = toExclusive - fromInclusive;
		if (size <= 0) return;
		// Ceiling division. For size 10 and 4 CPUs, chunkSize is 3 and nThreads is 4, giving
		// chunks [0,3) [3,6) [6,9) [9,10). For size 5, chunkSize is 2 and only 3 threads are made.
		int chunkSize = (size + nCPU - 1) / nCPU;
		int nThreads = (size + chunkSize - 1) / chunkSize;
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		List<Future<?>> futures = new LinkedList<>();

		for (int start = fromInclusive; start < toExclusive; start += chunkSize) {
			final int finalStart = start;
			// The last chunk is cut at toExclusive, so it may be shorter.
			final int finalEnd = start + chunkSize < toExclusive ? start + chunkSize : toExclusive;
			futures.add(executor.submit(() -> {
				for (int i = finalStart; i < finalEnd; i++) {
					body.run(i);
				}
			}));
		}
			// An exception in body stops only the rest of its own chunk. It is printed, and the
			// other chunks still complete.
			for(Future<?> future : futures){
				try {
					future.get();
				} catch (InterruptedException | ExecutionException e) {
					System.out.println(e);
				}
			}
			executor.shutdown();
		}

	/**
	 * Parallel for loop implementation using reduction
	 * Executes given {@link IntLoopBody} in parallel using {@link Thread nThreads}
	 * @param fromInclusive  Index, to start loop from, this index is included.
	 * @param toExclusive    Index, to end loop at - this index is not included.
	 * @param init           Initial instance of T - this is used to reduce.
	 * @param redInit        Instance-generator to generate a new instance of T for each task.
	 * @param body           {@link RedLoopBody} to execute over ranges.
	 * @param reducer        {@link Reducer} used to reduce each result of threads.
	 */
	public static <T> void For(
			int fromInclusive, int toExclusive,
			final T init,
			final RedDataCreator<T> redInit,
			final RedLoopBody<T> body,
			final Reducer<T> reducer) {

		// Same chunking as the int loop; an empty range leaves init as it is.
		int size = toExclusive - fromInclusive;
		if (size <= 0) return;
		int chunkSize = (size + nCPU - 1) / nCPU;
		int nThreads = (size + chunkSize - 1) / chunkSize;
		ExecutorService executor = Executors.newFixedThreadPool(nThreads);
		List<ReductionData<T>> futures = new LinkedList<>();

		for (int start = fromInclusive; start < toExclusive; start += chunkSize) {
			int end = start + chunkSize < toExclusive ? start + chunkSize : toExclusive;
			ReductionData<T> future = new ReductionData<>();
			// Each chunk gets its own container, created on the calling thread, so threads never
			// write to shared data through body.
			future.data = redInit.run();
			final int finalStart = start;
			final int finalEnd = end;
			future.future = executor.submit(() -> {
				for (int i = finalStart; i < finalEnd; i++) {
					body.run(i, future.data);
				}
			});
			futures.add(future);
		}

		for (ReductionData<T> future : futures) {
			try {
				// Merging happens on the calling thread, one chunk at a time in chunk order, so
				// reducer needs no locking. A chunk whose task failed is not merged into init.
				future.future.get();
				// A null container from redInit is skipped rather than passed to reducer.
				if (future.data != null)
					reducer.run(init, future.data);
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}
		}

		executor.shutdown();
	}

	/**
	 * Executable interface (lambda) used to specify loop body in typed {@link Iterable}.
	 * Essentially replaces {@link java.util.function.Consumer#accept(Object)}
	 * @param <T> Object type
	 */
	public interface LoopBody<T>{
		/**
		 * Run body given object
		 * @param x The Actual iterator object
		 */
		void run(T x);
	}

	/**
	 * Executable interface (lambda) used to specify loop body in vanilla for-loops.
	 * Loop body takes {@link Integer} as parameter - this {@link Integer} represents index in loop.
	 */
	public interface IntLoopBody{
		/**
		 * Run loop with given int as loop index parameter.
		 * @param x Loop index parameter.
		 */
		void run(int x);
	}

	/**
	 * Executable interface (lambda) used to specify reduction body in vanilla for-loops.
	 * Loop body takes {@link Integer} as parameter - this {@link Integer} represents index in loop.
	 * @param <T> Object to use data from / {@link Reducer} object instance.
	 */
	public interface RedLoopBody<T> {
		/**
		 * Run reduction-loop with given int as loop index parameter.
		 * @param x Loop index parameter.
		 * @param data Reduction data container.
		 */
			void run(int x, T data);
		}

	/**
	 * Function to be used for data retrieval in reduction context.
	 * Use this to get actual data to perform reductions on.
	 * This interface should be used in reduction-operations in order to reduce ArrayLists,
	 * as every thread needs to create a new instance of this ArrayList
	 * @param <T> Container type, eg a new object of this type is returned by implementing {@link #run()}
	 */
	public interface RedDataCreator<T>{
		/**
		 * Runs data container creation
		 * @return A newly initialized object as type T.
		 */
		T run();
	}

	/**
	 * Function used to reduce results to first parameter in each reduce-execution.
	 * The result of each thread will be put into first parameter using this Reducer.
	 * @param <T> Type of data being processed.
	 */
	public interface Reducer<T> {
		/**
		 * Runs reduce the second data parameter to first.
		 * @param data       Resulting parameter from reduction.
		 * @param toIncrease Data to reduce into `data` parameter.
		 */
		void run(T data, T toIncrease);
	}

	/**
	 * ReductionData container used to encapsulate data for each reduction-thread in context of {@link #For}.
	 * This contains the {@link #future} of the submitted task and {@link #data} generated from
	 * {@link RedDataCreator#run()}.
	 * Every {@link #future} is furthermore manually reduced into parameter `init` from {@link #For} using the {@link #data} parameter.
	 * @param <T> Type of data to reduce. This is typically a unary/containing object such as arrays/lists where reduction is possible.
	 */
	private static class ReductionData<T> {
		Future<?> future;
		T data;
	}

}
