/*
 * Unit tests for TCAMap. One checks that field names match whatever their case. The other checks
 * that a date read with getDate and written back with putDate reads out as the same string, while
 * four threads each work their own map at the same time.
 */
package com.draleza.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.jupiter.api.Test;

class TCAMapTest {

    @Test
    void namesIgnoreCase() {
        TCAMap m = new TCAMap("1;Code;1;10;0");
        m.putString("CODE", "x");
        assertEquals("x", m.getString("Code"));
        assertTrue(m.containsKey("code"));
    }

    @Test
    void datesKeepTheirValueInConcurrentComponents() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            int step = t + 1;
            runs.add(pool.submit(() -> {
                TCAMap m = new TCAMap("1;day;3;8;0");
                for (int i = 0; i < 5000; i++) {
                    // Each thread steps through the days by its own stride of one to four days, so
                    // the threads format different dates at once. BASIC_ISO_DATE gives eight
                    // digits with no separators.
                    String day = LocalDate.of(2000, 1, 1).plusDays(i * step).format(DateTimeFormatter.BASIC_ISO_DATE);
                    m.putString("day", day);
                    m.putDate("day", m.getDate("day"));
                    assertEquals(day, m.getString("day"));
                }
                return null;
            }));
        }
        // Future.get rethrows an assertion failure from a worker, wrapped in ExecutionException,
        // so the test fails instead of the error staying inside the pool.
        for (Future<?> run : runs)
            run.get();
        pool.shutdown();
    }
}
