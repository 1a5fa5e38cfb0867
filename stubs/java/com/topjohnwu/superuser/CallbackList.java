/*
 * Stand-in for libsu's CallbackList (com.github.topjohnwu.libsu:core), which no reachable registry
 * serves. A list whose add calls onAddElement for each element. Unlike libsu, the call is made at
 * once on the adding thread, so every line reaches it before Shell.Job.exec() returns.
 */
package com.topjohnwu.superuser;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public abstract class CallbackList<E> extends AbstractList<E> {
    private final List<E> base = new ArrayList<>();

    protected abstract void onAddElement(E e);

    @Override
    public synchronized void add(int index, E e) {
        base.add(index, e);
        onAddElement(e);
    }

    @Override
    public synchronized E get(int index) {
        return base.get(index);
    }

    @Override
    public synchronized int size() {
        return base.size();
    }
}
