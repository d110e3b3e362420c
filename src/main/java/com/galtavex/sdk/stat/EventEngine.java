/*
 * Collects count and crash events, stores them through EventStore and uploads them in batches.
 * recordEvent and recordTimedEvent build an event, fill user and device fields, and post it to one
 * handler thread, which inserts the row and starts an upload once more than two events are
 * pending. recordCrash writes its row directly on the calling thread. start creates the thread and
 * handler, so it must run before the other record methods, and it posts an initial upload. The
 * uploading flag, guarded by lock, makes the handler wait before each message while a batch is in
 * flight.
 */
package com.galtavex.sdk.stat;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;

import com.galtavex.http.ServiceProxy;
import com.galtavex.kwhttp.ResponseEnvelope;
import com.galtavex.kwhttp.error.KwRequestException;
import com.galtavex.sdk.data.LoginUserInfo;
import com.galtavex.sdk.data.UserStore;
import com.galtavex.sdk.net.BaseCallback;
import com.galtavex.sdk.net.MainApi;
import com.galtavex.sdk.tools.AppUtils;
import com.galtavex.sdk.tools.KwLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventEngine {

    private static final String TAG = "EventEngine";

    private static EventEngine instance;

    private HandlerThread thread = new HandlerThread("EventEngine");

    private Handler handler;

    private final Object lock = new Object();

    /**
     * Count events stored since the last upload began; reset to 0 in the upload callback's
     * onStart.
     */
    private int pendingCount;

    private long lastEventTime;

    /**
     * True from an upload's onStart until its failure, error, or post-delete success step; read
     * and written under lock.
     */
    private boolean uploading;

    private ExecutorService executor = Executors.newCachedThreadPool();

    private boolean debugEnabled = true;

    private EventEngine() {}

    public static EventEngine getInstance() {
        if (instance == null) {
            instance = new EventEngine();
        }
        return instance;
    }

    /**
     * Account fields are set only when a user is logged in; SDK and device fields are always set.
     * During uploads this runs again on events rebuilt from rows, so the uploaded account ids come
     * from the user logged in at upload time.
     */
    private static void fillCommonFields(Event event) {
        if (UserStore.isLoggedIn()) {
            LoginUserInfo userInfo = UserStore.getUser();
            event.setAccountId(userInfo.getUserId().longValue());
            event.setSubAccountId(userInfo.getCurrentSubAccountId());
        }
        event.setSdkVersionCode(AppUtils.getSdkVersionCode());
        event.setDeviceBrand(AppUtils.getDeviceBrand());
        event.setDeviceModel(AppUtils.getDeviceModel());
    }

    private void uploadEvents() {
        List<ErrorEvent> errorEvents = new ArrayList<>();
        List<CountEvent> countEvents = new ArrayList<>();
        EventBatch eventBatch = null;
        List<EventStore.EventRecord> records = EventStore.queryEvents();
        // A batch is built only when rows exist; with an empty table nothing is sent.
        if (records.size() > 0) {
            eventBatch = new EventBatch();
        }
        for (EventStore.EventRecord eventRecord : records) {
            // Type 1 rows become count events; every other type, including the 2 written by
            // recordCrash, becomes an error event.
            if (eventRecord.eventType == 1) {
                CountEvent countEvent = new CountEvent(eventRecord.eventId, eventRecord.label, eventRecord.startTime,
                        eventRecord.duration);
                fillCommonFields(countEvent);
                countEvents.add(countEvent);
            } else {
                ErrorEvent errorEvent = new ErrorEvent(eventRecord.startTime, eventRecord.stackTrace);
                fillCommonFields(errorEvent);
                errorEvents.add(errorEvent);
            }
        }

        if (eventBatch != null) {
            eventBatch.setErrorEvents(errorEvents);
            eventBatch.setCountEvents(countEvents);
            // queryEvents returns rows in ascending _id order, so the first and last give the
            // smallest and largest id sent, and deleteEvents later removes that inclusive range.
            // Rows inserted meanwhile get larger autoincrement ids and are kept.
            int startId = records.get(0).id;
            int endId = records.get(records.size() - 1).id;
            eventBatch.setStartId(startId);
            eventBatch.setEndId(endId);
        }

        if (eventBatch != null) {
            if (debugEnabled) {
                KwLog.logDebug(TAG, "upload event size|" + (eventBatch.getCountEvents().size() + eventBatch.getErrorEvents().size()) + "|startId|" + eventBatch.getStartId() + "|endId|" + eventBatch.getEndId());
            }
            final EventBatch uploadBatch = eventBatch;

            ServiceProxy.getInstance().createService(MainApi.class).statistics(eventBatch).enqueue(new BaseCallback<Object>() {
                @Override
                public void onStart() {
                    super.onStart();
                    // Resetting here makes events stored while this batch is in flight count
                    // toward the next trigger.
                    lastEventTime = 0;
                    pendingCount = 0;
                    synchronized (lock) {
                        uploading = true;
                    }
                    if (debugEnabled) {
                        KwLog.logDebug(TAG, "upload start " + Thread.currentThread().getName());
                    }
                }

                @Override
                public void onFailure(KwRequestException e) {
                    super.onFailure(e);
                    if (debugEnabled) {
                        KwLog.logDebug(TAG, "upload onFailure " + Thread.currentThread().getName());
                    }
                    // Failure and error leave the rows in the database for a later batch and wake
                    // any handler thread waiting on lock.
                    synchronized (lock) {
                        uploading = false;
                        lock.notifyAll();
                    }
                }

                @Override
                protected void onError(ResponseEnvelope<Object> response) {
                    super.onError(response);
                    if (debugEnabled) {
                        KwLog.logDebug(TAG, "upload onError " + Thread.currentThread().getName());
                    }
                    synchronized (lock) {
                        uploading = false;
                        lock.notifyAll();
                    }
                }

                @Override
                protected void onSuccess(Object data) {
                    if (debugEnabled) {
                        KwLog.logDebug(TAG, "upload success " + Thread.currentThread().getName());
                    }
                    // Deletion runs on the executor, and uploading is cleared only after it, so a
                    // handler woken by notifyAll does not read the rows just sent again.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            EventStore.deleteEvents(uploadBatch.getStartId(), uploadBatch.getEndId());
                            if (debugEnabled) {
                                KwLog.logDebug(TAG, "delete event from db");
                            }
                            if (KwLog.isLogEnabled()) {
                                List<EventStore.EventRecord> eventRecords = EventStore.queryEvents();
                                if (debugEnabled) {
                                    KwLog.logDebug(TAG, "debug checkout db size == " + eventRecords.size());
                                }
                            }

                            synchronized (lock) {
                                uploading = false;
                                lock.notifyAll();
                            }
                        }
                    });
                }
            });
        }
    }

    final void recordEvent(String eventId, String label) {
        CountEvent event = new CountEvent(eventId, label);
        fillCommonFields(event);
        // handler is assigned only in start, so start must have run before this is called.
        handler.obtainMessage(MESSAGE_EVENT, event).sendToTarget();
    }

    final void recordTimedEvent(String eventId, String label, long startTime, long duration) {
        CountEvent event = new CountEvent(eventId, label, startTime, duration);
        fillCommonFields(event);
        handler.obtainMessage(MESSAGE_EVENT, event).sendToTarget();
    }

    /**
     * Runs on the crashing thread instead of through the handler, because CrashHandler may exit
     * the process right after this returns; type 2 marks a crash row with no duration, id or
     * label.
     */
    final void recordCrash(Throwable e) {
        ErrorEvent event = new ErrorEvent(e);
        fillCommonFields(event);
        if (debugEnabled) {
            KwLog.logDebug(TAG, "before crash error : " + e.getMessage());
        }
        EventStore.insertEvent(2, event.getStartTime(), 0L, null, null,
                event.getStackTrace(), UserStore.isLoggedIn() ? UserStore.getUser() : null);
        if (debugEnabled) {
            KwLog.logDebug(TAG, "save crash event into db");
        }
    }

    private static final int MESSAGE_EVENT = 0;

    private static final int MESSAGE_UPLOAD = 2;

    public final void start() {
        // Once the thread is running, repeated start calls do nothing.
        if (!thread.isAlive()) {
            if (debugEnabled) {
                KwLog.logDebug(TAG, "init mHandlerThread");
            }
            thread.start();
            // HandlerThread.getLooper blocks until the thread's looper exists, so the handler is
            // bound to it before any message is posted.
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // A single check, then a wait of at most 10000 ms: after notifyAll or the
                    // timeout the message is handled even if the upload is still running.
                    synchronized (lock) {
                        if (uploading) {
                            try {
                                if (debugEnabled) {
                                    KwLog.logDebug(TAG, "handleMessage() start wait");
                                }
                                lock.wait(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    switch (msg.what) {
                        case MESSAGE_EVENT:
                            CountEvent event = (CountEvent) msg.obj;
                            EventStore.insertEvent(1, event.getStartTime(), event.getDuration(), event.getEventId(),
                                    event.getLabel(), null, UserStore.isLoggedIn() ? UserStore.getUser() : null);
                            synchronized (lock) {
                                pendingCount++;
                                lastEventTime = SystemClock.elapsedRealtime();
                                // pendingCount is 0 after each upload's onStart, so stored events
                                // 1 and 2 give counts 1 and 2, and the third gives 3 > 2 and
                                // starts an upload.
                                if (pendingCount > 2
                                        || SystemClock.elapsedRealtime() - lastEventTime > 10000) {
                                    // Called while holding lock; uploading becomes true only
                                    // later, in the callback's onStart.
                                    uploadEvents();
                                }
                            }

                            if (debugEnabled) {
                                KwLog.logDebug(TAG, "save count event into db id|" + event.getEventId() + "|label|" + event.getLabel() + "|start_time|" + event.getStartTime());
                            }
                            break;
                        case MESSAGE_UPLOAD:
                            uploadEvents();
                            if (debugEnabled) {
                                KwLog.logDebug(TAG, "init upload");
                            }
                            break;
                    }
                }
            };
            // This first message uploads rows left in the database from earlier runs, such as
            // crash events stored just before the process exited.
            handler.sendEmptyMessage(MESSAGE_UPLOAD);
        }
    }
}
