package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class BlinkHelperTest {

    private final AtomicInteger steps = new AtomicInteger();
    private final BlinkHelper blinker = new BlinkHelper(steps::incrementAndGet);

    private void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void blinksEveryHalfSecondUntilStopped() {
        blinker.start();
        advance(499);
        assertEquals(0, steps.get());
        advance(1);
        assertEquals(1, steps.get());
        advance(1000);
        assertEquals(3, steps.get());
        blinker.stop();
        advance(2000);
        assertEquals(3, steps.get());
    }

    @Test
    public void aSecondStartDoesNotDoubleTheRate() {
        blinker.start();
        blinker.start();
        advance(1000);
        assertEquals(2, steps.get());
        blinker.stop();
        blinker.start();
        advance(500);
        assertEquals(3, steps.get());
    }
}
