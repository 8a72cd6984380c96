/*
 * Calls handleOnTimer on its own thread about every timerIntervalMS, checking the elapsed time
 * once per pass and sleeping loopSleepMs minus the pass's own duration between passes. Firing
 * therefore lands on pass boundaries: with an interval of 1000 and loopSleepMs of 300, passes at
 * 0, 300, 600, 900 and 1200 fire first at 1200. stop sets the end flag, calls onClosing, then
 * waits up to about 30 seconds for the loop to finish.
 */
package com.telberio.mfs.common.net;

import org.apache.log4j.Logger;

/**
 * timer Taskクラス。 run を定義して行うタイプのタイマーではなく sleepとスレッドで無限ループで組み込むタイプ。
 * 
 * 基本は、任意の時間スパンでhandleOnTimerを実行し、タイマー処理にかかった時間の差分を引いた
 * 待ち時間をsleepする。
 */
public abstract class TimerTask implements Runnable{
	private static Logger timerTaskLog = Logger.getLogger(TimerTask.class);
	
	protected Thread thread = null;
	
	/**
	 * ENDフラグ：trueにすることでタイマスレッドループが終了する
	 * */	
	private boolean endFlg = false;
	
	/**
	 * stop済み、スレッドループが停止
	 * */	
	private boolean stoppedFlg = false;
	
	/**
	 * イベントを実行する時間スパン。ミリ秒値。
	 * */
	private int timerIntervalMS = 0;
	
	/**
	 * イベントの実行時間以外sleepする。
	 * */
	private int loopSleepMs = 0;
	
	/**
	 * When true, handleOnTimer runs once as soon as the thread starts, before the first interval
	 * passes.
	 */
	private boolean isExecuteTimerOnBegin = false;
	
	public TimerTask(final int _timerIntervalMS, final int _loopSleepMs, final boolean _isExecuteTimerOnBegin){
		timerIntervalMS = _timerIntervalMS;
		loopSleepMs = _loopSleepMs;
		isExecuteTimerOnBegin = _isExecuteTimerOnBegin;
	}
	
	public void start(){
		onStarting();
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		// Reset at the start of every run so a task started again loops again.
		endFlg = false;
		stoppedFlg = false;
				
		// イベント処理にかかった時間
		long startTime = 0;
		long endTime = 0;
		long interval = 0;
		// The interval is counted from thread start, so the first periodic call comes one interval
		// after the optional immediate call.
		long lastExecuteTimerTime = System.currentTimeMillis();
		
		if(isExecuteTimerOnBegin){
			// Runs outside the try below, so a RuntimeException thrown here leaves run at once.
			this.handleOnTimer();
		}
		
		while(endFlg == false){
			// 処理開始時間
			startTime = System.currentTimeMillis();
			
			try{
				if( (startTime - lastExecuteTimerTime) >= this.timerIntervalMS){
					// 実行
					lastExecuteTimerTime = System.currentTimeMillis();
					// The time is stored before the call, so intervals are measured start to
					// start, not from the end of the previous call.
					handleOnTimer();
				}
			}catch(java.lang.RuntimeException e){
				timerTaskLog.error(e);
			}
			
			// スリープ
			// イベント処理にかかった時間を待ち時間から引く。
			endTime = System.currentTimeMillis();
			interval = endTime - startTime;
			// Example: loopSleepMs 100 and a 30 ms pass sleep 70 ms; a 150 ms pass does not sleep.
			if(interval < loopSleepMs){
				try {
					Thread.sleep(loopSleepMs - interval);
				} catch (InterruptedException e) {}
			}	
		}
		
		stoppedFlg = true;
	}
	
	public void stop(){
		// ENDフラグが立つことでタイマスレッドループが終了する
		endFlg = true;
		// onClosing runs right after the flag is set, while the loop may still be in its last
		// pass.
		onClosing();
		
		this.waitForThreadStop();
	}
	
	protected abstract void handleOnTimer();
	
	protected abstract void onStarting();
	protected abstract void onClosing();
	
	
	private void waitForThreadStop(){
		// スレッドのstop待ち
		int waitThreadStopMaxMS = 30000;
		int waitThreadStopLoopMS = 200;
		// Same polling as the server: up to 151 sleeps of 200 ms, then returns whether or not the
		// loop stopped.
		for(int waitedMs = 0; waitedMs <= waitThreadStopMaxMS && !stoppedFlg; waitedMs += waitThreadStopLoopMS){
			try{
				Thread.sleep(waitThreadStopLoopMS);
			}catch(InterruptedException e){
			}
		}
	}
	
	
}
