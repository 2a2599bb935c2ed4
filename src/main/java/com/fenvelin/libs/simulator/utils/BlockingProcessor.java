package com.fenvelin.libs.simulator.utils;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
* an internal queue and thread based processor that process elements offered 
* to a queue in a separate thread. The processing can be asserted to happen only in 
* a single thread.
*/
public abstract class BlockingProcessor<E>{
	
	private final BlockingDeque<E> m_Deque = new LinkedBlockingDeque<E>();

	/**
	 * A single worker takes elements in FIFO order and processes them one at a time. An exception
	 * thrown by process ends the thread and nothing more is handled.
	 */
	private final Thread m_Thread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				while (true) {
					// blocks when no more element found
					E element = m_Deque.takeFirst();
					process(element);
				}
			} catch (InterruptedException e) {
				//DoNothing; just stop listening
			}
		}
	});

	protected BlockingProcessor() {
		// As a daemon thread it does not keep the JVM alive, so elements still queued at exit may
		// never be processed.
		m_Thread.setDaemon(true);
		m_Thread.start();
	}

	protected abstract void process(E e);


	public void offerLast(E e){
		// The deque is unbounded, so this never blocks or rejects an element.
		m_Deque.offerLast(e);
	}

}
