/*
 * Tests `Parallel.ForEach` and both forms of `Parallel.For` with atomic counters, since the work
 * runs on more than one thread. Ranges run from start to end with the end left out, and empty
 * ranges and failing elements are checked too.
 */
package com.talnotro.kulhydrat;

import static org.junit.Assert.assertEquals;

import com.talnotro.kulhydrat.helpers.Parallel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.Test;

public class ParallelTest {

    @Test
    public void forEachRunsEveryElementAndWaitsForTheRestWhenOneFails() {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 1; i <= 100; i++) numbers.add(i);
        AtomicInteger sum = new AtomicInteger();
        Parallel.ForEach(numbers, n -> {
            if (n == 50) throw new IllegalStateException("one failing element");
            sum.addAndGet(n);
        });
        // 1 + 2 + … + 100 = 5050. Leaving out the failing 50 gives 5000, so all other 99 elements
        // ran despite the exception.
        assertEquals(5050 - 50, sum.get());
    }

    @Test
    public void forRunsEachIndexOfTheRangeExactlyOnce() {
        // 110 slots leave indices 0–2 and 103–109 outside the range, so the loop can check that
        // they were never touched.
        AtomicIntegerArray hits = new AtomicIntegerArray(110);
        Parallel.For(3, 103, i -> hits.incrementAndGet(i));
        for (int i = 0; i < 110; i++) assertEquals("index " + i, i >= 3 && i < 103 ? 1 : 0, hits.get(i));

        AtomicInteger single = new AtomicInteger(-1);
        Parallel.For(7, 8, single::set);
        assertEquals(7, single.get());

        // Start equal to end is an empty range, so 7 stays unchanged.
        Parallel.For(5, 5, single::set);
        assertEquals(7, single.get());
    }

    @Test
    public void forWithReductionMergesEveryChunksOwnContainer() {
        long[] total = new long[1];
        Parallel.For(0, 1000, total, () -> new long[1], (i, data) -> data[0] += i, (into, chunk) -> into[0] += chunk[0]);
        // 0 + 1 + … + 999 = 999 × 1000 / 2 = 499500, which is only reached if every chunk's
        // container is merged exactly once.
        assertEquals(499500L, total[0]);

        // Every new container starts at 1, so any container merged for an empty range would raise
        // the total to 499501.
        Parallel.For(0, 0, total, () -> new long[]{1}, (i, data) -> data[0] += i, (into, chunk) -> into[0] += chunk[0]);
        assertEquals(499500L, total[0]);
    }
}
