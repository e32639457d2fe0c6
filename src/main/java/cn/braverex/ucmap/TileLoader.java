package cn.braverex.ucmap;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

/**
 * Fetches tiles' urls on worker threads and tells the listener of each, also of a failed one
 * (data null), so that a layer counting its requests down always reaches zero, until it is
 * stopped. A tile already waiting is queued once, for the newest screen position.
 */
final class TileLoader implements Runnable {
	private Vector tasks = new Vector();
	private int running;
	private TileLoadListener listener;
	private volatile boolean stopped;

	TileLoader() {
	}

	void start(int threadCount, TileLoadListener listener) {
		this.listener = listener;
		for (int i = 0; i < threadCount; i++) {
			Thread thread = new Thread(this, "TileLoader");
			thread.setDaemon(true);
			thread.start();
		}
	}

	/**
	 * Queues the tile's url; x and y are handed back with its image. flag is not used.
	 */
	synchronized void request(Tile tile, int flag, int x, int y) {
		for (int i = 0; i < tasks.size(); i++) {
			Object[] task = (Object[]) tasks.get(i);
			if (task[0] == tile) {
				task[1] = new int[] { x, y };
				return;
			}
		}
		tasks.addElement(new Object[] { tile, new int[] { x, y } });
		notify();
	}

	void addTask(Tile tile, int flag, int x, int y) {
		request(tile, flag, x, y);
	}

	/**
	 * Drops the queued tiles and ends the threads; a fetch under way is not told to the listener.
	 */
	synchronized void stop() {
		stopped = true;
		tasks.clear();
		notifyAll();
	}

	/**
	 * The tiles queued or being fetched.
	 */
	synchronized int pending() {
		return tasks.size() + running;
	}

	int getPendingCount() {
		return pending();
	}

	public void run() {
		while (true) {
			Object[] task;
			synchronized (this) {
				while (tasks.isEmpty()) {
					if (stopped)
						return;
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				task = (Object[]) tasks.remove(0);
				running++;
			}
			try {
				Tile tile = (Tile) task[0];
				int[] xy = (int[]) task[1];
				byte[] data = fetch(tile);
				if (!stopped)
					listener.tileLoaded(tile, data, data == null ? 0 : data.length, null, 0, xy[0], xy[1], true);
			} finally {
				synchronized (this) {
					running--;
				}
			}
		}
	}

	/**
	 * The body of a GET of the tile's url, or null unless the answer is 200; the tile takes the
	 * answer's modification time when it has one.
	 */
	static byte[] fetch(Tile tile) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(tile.url).openConnection();
			connection.setUseCaches(false);
			connection.addRequestProperty("Accept", "*/*");
			connection.addRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE)");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			if (connection.getLastModified() != 0)
				tile.lastModified = connection.getLastModified();
			InputStream in = connection.getInputStream();
			byte[] data = in.readAllBytes();
			in.close();
			connection.disconnect();
			return data;
		} catch (Exception e) {
			return null;
		}
	}
}
