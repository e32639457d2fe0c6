package cn.braverex.gridgis.util;

/**
 * A bounded first-in first-out queue. Inserting into a full queue drops the oldest element.
 */
public class Queue {
	private final Object[] items;
	private int head;
	private int size;

	public Queue(int capacity) {
		items = new Object[capacity];
	}

	public void insert(Object o) {
		if (size == items.length)
			remove();
		items[(head + size++) % items.length] = o;
	}

	/**
	 * The oldest element, or null when the queue is empty.
	 */
	public Object remove() {
		if (size == 0)
			return null;
		Object o = items[head];
		items[head] = null;
		head = (head + 1) % items.length;
		size--;
		return o;
	}

	public void clear() {
		while (remove() != null) {
		}
	}
}
