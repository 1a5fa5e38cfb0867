package task;

import java.util.AbstractList;

import ipc.MainThread;

/**
 * A line sink for shell jobs: each added line is handed to onMessage on the main thread. The lines
 * are not kept.
 */
public abstract class LogTask extends AbstractList<Object> {
    public abstract void onMessage(Object message);

    @Override
    public void add(int index, Object message) {
        MainThread.postToMain(() -> onMessage(message));
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("lines are not kept");
    }

    @Override
    public int size() {
        return 0;
    }
}
