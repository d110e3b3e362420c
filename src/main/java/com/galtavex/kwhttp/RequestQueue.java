/*
 * Holds requests for a fixed pool of RequestDispatcher threads, which are started in the
 * constructor before any request can be added. add gives each request a sequence number, marks it
 * Pending, records it in a set and puts it on a priority queue, which getQueue exposes. contains,
 * remove and cancel work only on the set, so a request already on the queue stays there. cancel
 * therefore marks a matching request Canceled and clears its callback and tag rather than taking
 * it off the queue.
 */
package com.galtavex.kwhttp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求队列：请求入队列，然后此队列执行分配调度执行和删除相关请求
 */
public final class RequestQueue {

    public interface RequestFilter {
        boolean matches(Request request);
    }

    /**
     * 用来保存所有的请求
     */
    private final Set<Request> requests = new HashSet<Request>();

    /**
     * 待执行的请求，有优先级
     * PriorityBlockingQueue  无界优先级阻塞队列
     */
    private final BlockingQueue<Request> queue = new PriorityBlockingQueue<Request>();

    /**
     * Holds one dispatcher per worker, each built with this queue and started once. A count of 0
     * starts none, and a negative count throws when the array is created.
     */
    private RequestDispatcher[] workers;

    /**
     * Source of sequence numbers, so the first request without one gets 1. A request that already
     * carries a sequence keeps it, even after being added again.
     */
    private final AtomicInteger sequence = new AtomicInteger();

    /**
     * 创建请求队列
     *
     * @param workerCount 开启工作线程的个数
     */
    public RequestQueue(int workerCount) {
        workers = new RequestDispatcher[workerCount];
        startWorkers();
    }

    private void startWorkers() {
        for (int i = 0; i < workers.length; i++) {
            RequestDispatcher worker = new RequestDispatcher(this);
            workers[i] = worker;
            worker.start();
        }
    }


    public final BlockingQueue<Request> getQueue() {
        return queue;
    }

    /**
     * 将请求入队列
     *
     * @param request 待入队列请求
     */
    public final void add(Request request) {
        // Tag as being in this queue and add it to the set of current requests.
        if (request.getSequence() == null) {
            //获取序列 序列增加
            request.setSequence(sequence.incrementAndGet());
        }
        //设置状态为Pending
        request.setStatus(RequestStatus.Pending);
        request.setRequestQueue(this);

        // 保存所有的请求
        synchronized (requests) {
            // The set lock guards only the set; the PriorityBlockingQueue below does its own
            // locking.
            requests.add(request);
        }

        // Process requests in the order they are added.
        queue.add(request);
    }

    /**
     * The set lock is held for the whole scan, so filter.matches runs under it and sees no
     * concurrent add or removal.
     */
    public final boolean contains(RequestFilter filter) {
        synchronized (requests) {
            for (Request request : requests) {
                if (filter.matches(request)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 将请求从Set中移除，不会影响已经加入队列的！！！！
     *
     * @param request 待移除请求
     */
    public final void remove(Request request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    /**
     * 删除请求满足过滤器的请求
     *
     * @param filter 过滤器
     */
    @SuppressWarnings("unchecked")
    public final void cancel(RequestFilter filter) {
        //声明出这把锁
        synchronized (requests) {
            //获取所有的请求
            Iterator<Request> it = requests.iterator();
            // Matches are gathered first and removed after the loop, because removing from the
            // HashSet directly while its iterator is in use would throw
            // ConcurrentModificationException.
            List<Request> removeItems = new ArrayList<>();

            while (it.hasNext()) {
                Request request = it.next();
                if (filter.matches(request)) {
                    request.setStatus(RequestStatus.Canceled);
                    request.setCallback(null);
                    request.setTag(null);
                    removeItems.add(request);
                }
            }
            for (Request item : removeItems) {
                requests.remove(item);
            }
        }
    }
}
