package util;

import java.util.concurrent.ArrayBlockingQueue;

public class EvictingQueue<E> extends ArrayBlockingQueue<E> {
    /**
     * The capacity must be at least 1, because ArrayBlockingQueue rejects smaller values.
     */
    public EvictingQueue(int size) { 	
        super(size); 	 	
    }

    // when full, the oldest element is dropped to make room
    @Override 	
    public synchronized boolean add(E e) { 	while (!super.offer(e)) {poll();} 	 	return true; 	}
}
