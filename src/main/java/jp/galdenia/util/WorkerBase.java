/*
 * Provides a Thread base whose waits and notifications use the thread object's own monitor.
 * joinLoop calls the subclass's cancel and then joins until the thread ends.
 */
package jp.galdenia.util;

public abstract class WorkerBase extends Thread {

	// 処理の中断を要求する。waitEx中のスレッドを起こすのはサブクラスの責任
	public abstract void cancel();

	// waitEx で待機中のスレッドを起こす
	public void notifyEx(){
		synchronized(this){
			// join() も this で待つので notifyAll にする
			notifyAll();
		}
	}

	/**
	 * Interrupts are swallowed and waits can end early, so callers must check their condition
	 * again after returning.
	 */
	public void waitEx(){
		synchronized(this){
			try{
				wait();
			}catch(InterruptedException ex){
			}
		}
	}

	public void waitEx(long ms){
		synchronized(this){
			try{
				wait(ms);
			}catch(InterruptedException ex){
			}
		}
	}

	public void wait_object(Object lock,long ms){
		synchronized(lock){
			try{
				lock.wait(ms);
			}catch(InterruptedException ex){
			}
		}
	}

	// 中断を要求してからスレッドの終了を待つ
	public void joinLoop(LogCategory log,String caption){
		cancel();
		// Joins in 1 s steps and logs after each step the thread survives.
		while( isAlive() ){
			try{
				join(1000);
			}catch(InterruptedException ex){
			}
			if( isAlive() ) log.d("%s: waiting for thread exit..",caption);
		}
		log.d("%s: thread exit.",caption);
	}
}
