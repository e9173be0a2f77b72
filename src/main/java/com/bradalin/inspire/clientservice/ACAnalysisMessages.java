package com.bradalin.inspire.clientservice;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.bradalin.inspire.common.ACConfig;
import com.bradalin.inspire.common.ACDbHelper;
import com.bradalin.inspire.common.ACDbMsg;
import com.bradalin.inspire.common.ACDbObject;
import com.bradalin.inspire.utils.ACHttpService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Queues items in the store and posts them to the router from a worker thread of its own; one
 * instance exists per application context.
 */
public class ACAnalysisMessages {
    private static final String TAG = "ACAnalysisMessages";
    private static final int MSG_POST = 1;
    private static final Map<Context, ACAnalysisMessages> sInstanceMap = new HashMap<>();
    private final Context mContext;
    private final ACConfig mConfig;
    private final ACHttpService mHttpService;
    final ACDbHelper mDbHelper;
    final Handler mHandler;

    ACAnalysisMessages(Context context) {
        mContext = context;
        mConfig = ACConfig.getInstance(context);
        mHttpService = new ACHttpService(mConfig);
        mDbHelper = new ACDbHelper(context);

        HandlerThread thread = new HandlerThread("InspireWorker", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        mHandler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_POST) {
                    // One post sends everything stored, so a post still waiting is not needed.
                    removeMessages(MSG_POST);
                    sendAllData();
                }
            }
        };
    }

    public static ACAnalysisMessages getInstance(Context context) {
        synchronized (sInstanceMap) {
            Context appContext = context.getApplicationContext();
            ACAnalysisMessages instance = sInstanceMap.get(appContext);
            if (null == instance) {
                instance = new ACAnalysisMessages(appContext);
                sInstanceMap.put(appContext, instance);
            }
            return instance;
        }
    }

    /**
     * Stores the item; the queue is posted at once when it holds bulk-size items, else once the
     * flush interval has passed since the first unsent item.
     */
    public void eventsMessage(ACDbObject object) {
        mDbHelper.emptyIfLargerThan(mConfig.getMinimumDatabaseLimit());
        int count = mDbHelper.addObject(object);
        if (count >= mConfig.getBulkSize()) {
            postToServer();
        } else if (!mHandler.hasMessages(MSG_POST)) {
            mHandler.sendEmptyMessageDelayed(MSG_POST, mConfig.getFlushInterval());
        }
    }

    public void postToServer() {
        mHandler.sendEmptyMessage(MSG_POST);
    }

    /**
     * Sends the stored items a batch at a time, one request per name; a batch leaves the store
     * only when all its requests went through.
     */
    private void sendAllData() {
        if (!mHttpService.isOnline(mContext)) {
            return;
        }
        ACDbMsg msg;
        while ((msg = mDbHelper.getMsg(mConfig.getBulkSize())) != null) {
            try {
                for (String name : msg.getNames()) {
                    mHttpService.performRequest(name, msg.getPayload(name));
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not post, the items stay for the next post", e);
                return;
            }
            mDbHelper.deleteUpTo(msg.getLastId());
        }
    }
}
