/*
 * Checks TimerTask timing through a subclass that only counts handleOnTimer calls: the begin flag
 * decides whether one call happens at start, calls repeat each interval, and none happen after
 * stop.
 */
package com.telberio.mfs.common.net;

import static org.junit.Assert.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimerTaskTest {

	static class CountingTask extends TimerTask {
		final AtomicInteger calls = new AtomicInteger();

		CountingTask(int timerIntervalMS, boolean isExecuteTimerOnBegin) {
			super(timerIntervalMS, 10, isExecuteTimerOnBegin);
		}

		@Override
		protected void handleOnTimer() {
			calls.incrementAndGet();
		}

		@Override
		protected void onStarting() {}

		@Override
		protected void onClosing() {}
	}

	@Test
	public void firstCallFollowsTheBeginFlag() throws Exception {
		// A 60 s interval cannot elapse in the 300 ms wait, so any call seen must come from the
		// begin flag.
		CountingTask onBegin = new CountingTask(60000, true);
		CountingTask notOnBegin = new CountingTask(60000, false);
		onBegin.start();
		notOnBegin.start();
		// 開始直後の数ループ分を待つ
		Thread.sleep(300);
		onBegin.stop();
		notOnBegin.stop();
		assertEquals(1, onBegin.calls.get());
		assertEquals(0, notOnBegin.calls.get());
	}

	@Test
	public void runsEachIntervalUntilStopped() throws Exception {
		CountingTask task = new CountingTask(20, false);
		task.start();
		long deadline = System.currentTimeMillis() + 5000;
		// Waits up to 5 s for three calls at a 20 ms interval instead of sleeping a fixed time.
		while (task.calls.get() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
		}
		assertTrue(task.calls.get() >= 3);
		task.stop();
		// The count taken after stop must stay the same over the next 100 ms.
		int afterStop = task.calls.get();
		Thread.sleep(100);
		assertEquals(afterStop, task.calls.get());
	}
}
