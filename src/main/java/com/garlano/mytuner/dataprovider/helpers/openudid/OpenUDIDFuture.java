/*
 * Turns the callback from OpenUDID_manager.sync into a Future. The constructor registers this
 * object as the listener, and the callback puts the id into a one-slot queue. Each get takes the
 * id out and puts it back, so later calls see it too.
 */
package com.garlano.mytuner.dataprovider.helpers.openudid;

import android.content.Context;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OpenUDIDFuture implements OpenUDID_manager.OpenUDIDListener, Future<String> {

    private enum State {
        WAITING,
        DONE,
        CANCELLED
    }

    private final BlockingQueue<String> openUDIDValue = new ArrayBlockingQueue<String>(1);
    /**
     * Volatile, so threads calling isDone or isCancelled see a change made on the callback thread.
     */
    private volatile State state = State.WAITING;

    public OpenUDIDFuture(Context context) {
        OpenUDID_manager.sync(context, this);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        state = State.CANCELLED;
        return true;
    }

    @Override
    public boolean isCancelled() {
        return state == State.CANCELLED;
    }

    @Override
    public boolean isDone() {
        return state == State.DONE;
    }

    @Override
    public String get() throws InterruptedException, ExecutionException {
        // Blocks until the callback has queued the id, and queues it again for the next get.
        String reply = openUDIDValue.take();
        openUDIDValue.offer(reply);
        return reply;
    }

    @Override
    public String get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Waits only up to the timeout; a null from poll means nothing was queued in time.
        String reply = openUDIDValue.poll(timeout, unit);
        if (reply == null) {
            throw new TimeoutException();
        }
        openUDIDValue.offer(reply);
        return reply;
    }

    @Override
    public void openUDIDInitialized(String openUDID) {
        try {
            openUDIDValue.put(openUDID);
            // The state becomes DONE only after the id is queued, so isDone never reports true
            // before get can return.
            state = State.DONE;
        } catch (InterruptedException ex) {
            // ignored
        }
    }
}
