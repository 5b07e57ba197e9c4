/*
 * Runs a background Android service that restores the server base URL and the notification
 * settings from its private preferences, then polls the message endpoint on a timer. Each poll
 * sends the request times saved from the last reply and stores the new ones the server returns. It
 * turns each listed message into an alert screen, a notification or an update check, depending on
 * its showlocation and infotype. AppUpdate asks the update endpoint for version data, may switch
 * and persist a new server URL, and then either posts an update notification or opens the update
 * screen. Clients bound in the same process reach the instance through MyBinder, and can start an
 * APK download with downloadAndInstall.
 */
package com.weldelio.web;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.weldelio.web.activity.AlertActivity;
import com.weldelio.web.activity.UpdateActivity;
import com.weldelio.web.net.DHotelRequestParams;
import com.weldelio.web.net.DHotelResponseHandler;
import com.weldelio.web.net.DHotelRestClient;
import com.weldelio.web.net.HttpDownloadThread;
import com.weldelio.web.util.MessageNotification;
import com.weldelio.web.util.Myshared;
import com.weldelio.web.util.UpdateNotification;
import com.weldelio.web.util.Utils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the polling timer, the preferences handle and the last poll time, which the timer thread
 * and the response callbacks share across runs.
 */
public class DHotelService extends Service
{
    private static final String TAG = "DHotelService";
    public static final boolean companyVersionState = true;
    /**
     * Preferences file named after TAG and opened privately in onCreate; it stores the server URL,
     * the notify flags and the two request times exchanged with the server.
     */
    SharedPreferences mPreferences = null;
    /**
     * Only this timer is started in the shown code, and onDestroy cancels only this one.
     */
    private Timer messageTimer = null;
    private Timer cacheTimer = null;
    private Timer orderTimer = null;
    private Timer updateTimer = null;
    private Timer dineTimer = null;
    // 声音和震动的状态，true为开，false为关
    public static boolean shockState = true;
    /**
     * Static, so other classes read the value the service loaded; onCreate overwrites it from
     * preferences on every start, defaulting to true.
     */
    public static boolean dineNotifyState = true;
    /**
     * Default of 30 equals thirty_min; onCreate replaces it with the stored "dineNotifyLimit" when
     * one exists.
     */
    public static int dineNotifyLimit = 30;
    /**
     * Current time in whole seconds, recomputed at the start of each poll; if parsing fails it
     * keeps the previous value, which is 0 before the first success.
     */
    private int time;
    /**
     * Set from the "userid" field of a poll reply and forced back to 0 while no login token is
     * stored.
     */
    private int user_id;
    /**
     * Starts at 0, and the shown code never assigns it again, so the SUCCESS branch below only
     * acts if something else changes it.
     */
    private int size = 0;
    protected static final int ISNOTREAD = 0; // 未读
    /**
     * what code the poll callback posts once per non-null message item.
     */
    private static final int SUCCESS = 100;
    /**
     * Created once per service instance so every bind returns the same binder.
     */
    private final IBinder binder = new MyBinder();

    /**
     * A Handler built with no looper argument binds to the thread that creates it, which is the
     * service's main thread, so handleMessage runs there even though polls run on the Timer
     * thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SUCCESS:
                    if (size != 0)
                    {
                        getApplicationContext().getResources();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * The values step 30, 60, 120, 180 and 240, and the first matches the default dineNotifyLimit.
     */
    public static final int thirty_min = 30;
    public static final int one_hour = 60;
    public static final int two_hour = 120;
    public static final int three_hour = 180;
    public static final int four_hour = 240;

    /**
     * Millisecond spans: 24 hours is 86,400,000 and 4 hours is 14,400,000, both within int range.
     */
    public static final int cacheLimitTime = 24 * 60 * 60 * 1000;
    public static final int updateLimitTime = 4 * 60 * 60 * 1000;
    /**
     * 10 * 60 * 1000 = 600,000 ms is the repeat period of the message timer.
     */
    public static final int messageLimitTime = 10 * 60 * 1000;
    public static final int orderLimitTime = 24 * 60 * 60 * 1000;
    public static final int dineLimitTime = 20 * 60 * 1000;
    public static final int checkOrderTime = 10 * 60 * 1000;
    /**
     * 5 * 60 * 1000 = 300,000 ms is the delay before the first poll after onCreate.
     */
    public static final int messageAfterTime =  5 * 60 * 1000;
    /**
     * Handler what codes for the download flow, numbered in sequence: complete 10001, progress
     * 10002, install complete 10003, install canceled 10004, install apk 10005, finish 10006.
     */
    public static final int msg_download_complete = 10001;
    public static final int msg_download_progress = msg_download_complete
                    + 1;
    public static final int msg_download_install_complete = msg_download_progress + 1;
    public static final int msg_download_install_canceled = msg_download_install_complete + 1;
    public static final int msg_install_apk = msg_download_install_canceled + 1;
    public static final int msg_download_finish = msg_install_apk + 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Utils.Log(TAG, "DHotelService::onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Lets a client bound in the same process call the service's public methods directly, such as
     * AppUpdate and downloadAndInstall.
     */
    public class MyBinder extends Binder
    {
        public DHotelService getService()
        {
            return DHotelService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        Utils.Log(TAG, "DHotelService::OnCreate");

        // Preferences must be opened before anything below reads them, and before
        // startMessageTimer, whose task falls back to reopening them only when this field is null.
        mPreferences = getSharedPreferences(TAG, MODE_PRIVATE);
        String server = mPreferences.getString("server", "");
        // An empty stored URL leaves DHotelRestClient.BASE_URL at whatever value it already holds.
        if (server != null && !server.equals(""))
        {
            DHotelRestClient.BASE_URL = server;
        }
        dineNotifyState = mPreferences.getBoolean("dineNotifyState", true);
        shockState = mPreferences.getBoolean("shockState", true);
        dineNotifyLimit = mPreferences.getInt("dineNotifyLimit", 30);
        // The timer is started before super.onCreate, so the first poll fires 300,000 ms after
        // this point.
        startMessageTimer();
        super.onCreate();
    }

    /**
     * showNotification picks the outcome: true posts an UpdateNotification whatever the flag,
     * while false opens UpdateActivity only when updateflag is true and the URL is non-empty.
     */
    public void AppUpdate(final boolean showNotification)
    {
        // No parameters are added; the request carries only what DHotelRestClient attaches itself.
        DHotelRequestParams dhotelrequestparams = new DHotelRequestParams();
        DHotelResponseHandler dhotelresponsehandler = new DHotelResponseHandler()
        {
            @Override
            public void onSuccess(JSONArray jsonArray)
            {
                Utils.Log(TAG, jsonArray.toString());
            }

            @Override
            public void onSuccess(JSONObject jsonObject)
            {
                Utils.Log(TAG, jsonObject.toString());
                try
                {
                    // A reply without "updateversion" does nothing, not even the server switch.
                    if (jsonObject.has("updateversion"))
                    {
                        JSONObject updateObject = jsonObject
                                        .getJSONObject("updateversion");
                        String title = updateObject.optString("title", "");
                        String content = updateObject.optString("memo", "");
                        String apk_url = updateObject.optString(
                                        "updateurl", "");
                        boolean is_update = updateObject
                                        .optBoolean("updateflag", false);
                        String server = updateObject
                                        .optString("server", "");
                        // The new server is written to BASE_URL and committed only when it differs
                        // from the stored one, so later onCreate calls restore it.
                        if (server != null && !server.equals(""))
                        {
                            String curServer = mPreferences.getString("server","");
                            if (!curServer.equals(server))
                            {
                                DHotelRestClient.BASE_URL = server;
                                SharedPreferences.Editor editor = mPreferences
                                                .edit();
                                editor.putString("server", server);
                                editor.commit();
                            }
                        }
                        if (showNotification)
                        {
                            new UpdateNotification(
                                            DHotelService.this, title,
                                            content, apk_url,
                                            is_update);
                        } else
                        {
                            // On this path, updateflag false or an empty URL means nothing is
                            // shown.
                            String packagename = DHotelApplication.getContext().getPackageName();
                            if (is_update && apk_url != null
                                            && !apk_url.equals(""))
                            {
                                Intent intent = new Intent(
                                                DHotelService.this,
                                                UpdateActivity.class);
                                intent.putExtra("apkurl", apk_url);
                                intent.putExtra("packagename", packagename);
                                intent.putExtra("title", title);
                                intent.putExtra("content", content);
                                // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called
                                // from a Service context, not from an Activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        }

                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable throwable)
            {
                Utils.Log(TAG, throwable.toString());
            }
        };
        // Sent with this service as context; the handler above receives the reply.
        DHotelRestClient.post(DHotelService.this, DHotelRestClient.UPDATE,
                        dhotelrequestparams, dhotelresponsehandler);
    }

    /**
     * Timer.schedule with a delay and a period runs at a fixed delay on the Timer's single
     * background thread, so one poll request is built per tick and ticks do not overlap.
     */
    public void startMessageTimer()
    {
        try
        {
            messageTimer = new Timer();
            messageTimer.schedule(new TimerTask()
            {

                @Override
                public void run()
                {
                    // Covers a task that runs while the field is null, by reopening the same file
                    // onCreate uses.
                    if (mPreferences == null)
                    {
                        mPreferences = getSharedPreferences(TAG,
                                        MODE_PRIVATE);
                    }
                    try
                    {
                        // Formats now and parses the text back with a seconds-only pattern, which
                        // drops milliseconds; for example, a clock reading ending in 789 ms loses
                        // those 789 ms before the division by 1000 gives whole seconds.
                        SimpleDateFormat formatter = new SimpleDateFormat(
                                        "yyyy-MM-dd H:mm:ss");
                        Date nowc = new Date();
                        String fromdate = formatter.format(nowc);
                        time = (int) (new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss").parse(
                                        fromdate).getTime() / 1000);
                    } catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    // On the first poll neither key exists yet, so both request times default to
                    // the current second just computed.
                    String requesttime = mPreferences.getString(
                                    "msgrequesttime", time + "");
                    String requestlogintime = mPreferences.getString(
                                    "requestlogintime", time + "");

                    DHotelRequestParams dhotelrequestparams = new DHotelRequestParams();
                    dhotelrequestparams.put("requesttime", requesttime);
                    // The login time is sent only while a non-empty token is stored.
                    if(!Myshared.getString("token", "").equals("")){
                        dhotelrequestparams.put("requestlogintime",
                                        requestlogintime);
                    }
                    DHotelResponseHandler dhotelresponsehandler = new DHotelResponseHandler()
                    {
                        @Override
                        public void onSuccess(JSONArray jsonArray)
                        {
                            Utils.Log(TAG, jsonArray.toString());
                        }

                        @Override
                        public void onSuccess(JSONObject jsonObject)
                        {
                            Utils.Log(TAG, jsonObject.toString());
                            Log.i(TAG, jsonObject.toString());
                            try
                            {
                                // Saving the server-supplied requesttime makes the next poll ask
                                // only from that point on; an empty value keeps the old one.
                                String reqtime = jsonObject.optString(
                                                "requesttime", "");
                                if (reqtime != null && !reqtime.equals(""))
                                {
                                    SharedPreferences.Editor editor = mPreferences
                                                    .edit();
                                    editor.putString("msgrequesttime",
                                                    reqtime);
                                    editor.commit();
                                }
                                String requestlogintime = jsonObject
                                                .optString(
                                                                "requestlogintime",
                                                                "");
                                // The login time is saved only if the user still holds a token
                                // when the reply arrives, matching the rule for sending it.
                                if (requestlogintime != null
                                                && !requestlogintime
                                                                .equals("") && !Myshared.getString("token", "").equals(""))
                                {
                                    SharedPreferences.Editor editor = mPreferences
                                                    .edit();
                                    editor.putString(
                                                    "requestlogintime",
                                                    requestlogintime);
                                    editor.commit();
                                }
                                if (jsonObject.has("userid"))
                                {
                                    // The cast requires an Integer; any other type throws, and the
                                    // outer catch then skips the whole message list for this
                                    // reply.
                                    user_id = (Integer) jsonObject
                                                    .opt("userid");
                                }
                                if (jsonObject.has("getmsglist"))
                                {
                                    JSONArray jsonArray = jsonObject
                                                    .getJSONArray("getmsglist");
                                    // Items that are not JSON objects come back null from
                                    // optJSONObject and are skipped; missing fields default to 0
                                    // or "".
                                    for (int i = 0; i < jsonArray
                                                    .length(); i++)
                                    {
                                        JSONObject item = jsonArray
                                                        .optJSONObject(i);
                                        if (item != null)
                                        {
                                            int type = item
                                                            .optInt(
                                                                            "infotype",
                                                                            0);
                                            String id = item
                                                            .optString(
                                                                            "infoid",
                                                                            "");
                                            String title = item
                                                            .optString(
                                                                            "name",
                                                                            "");
                                            String content = item
                                                            .optString(
                                                                            "intro",
                                                                            "");
                                            String creattime = item
                                                            .optString(
                                                                            "createtime",
                                                                            "");
                                            int showlocation = item
                                                            .optInt(
                                                                            "showlocation",
                                                                            0);
                                            int actiontype = item
                                                            .optInt(
                                                                            "promotiontype",
                                                                            0);

                                            try
                                            {
                                                // Without a token the user id is reset, so a stale
                                                // id from a logged-in reply does not carry over.
                                                if (Myshared.getString("token", "").equals("")){
                                                    user_id = 0;
                                                }

                                                // Posts to mHandler so that any follow-up runs on
                                                // the main thread, not on the Timer thread.
                                                Message msg = new Message();
                                                msg.what = SUCCESS;
                                                mHandler.sendMessage(msg);
                                            } catch (Exception e)
                                            {
                                                e.printStackTrace();
                                            }

                                            // showlocation 1 means an in-app screen and 2 means a
                                            // status-bar notification; any other value leaves the
                                            // item unshown.
                                            if (showlocation == 1)
                                            {
                                                // infotype -1 is treated as an update notice and is
                                                // routed to AppUpdate without the silent flag, which
                                                // may open UpdateActivity.
                                                if (type == -1)
                                                {
                                                    AppUpdate(false);
                                                } else
                                                {
                                                    Intent intent = new Intent(
                                                                    DHotelService.this,
                                                                    AlertActivity.class);
                                                    intent.putExtra(
                                                                    "title",
                                                                    title);
                                                    intent.putExtra(
                                                                    "content",
                                                                    content);
                                                    intent.putExtra(
                                                                    "type",
                                                                    type);
                                                    intent.putExtra(
                                                                    "id",
                                                                    id);

                                                    intent.putExtra(
                                                                    "action_type",
                                                                    actiontype);
                                                    // Required because the activity is started from a
                                                    // Service, not from an Activity.
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    startActivity(intent);
                                                }
                                            } else if (showlocation == 2)
                                            {
                                                if (type == -1)
                                                {
                                                    // Same update notice, but posted as an
                                                    // UpdateNotification.
                                                    AppUpdate(true);
                                                } else
                                                {
                                                    // The notification id comes from the clock folded
                                                    // into int range; for example, 3,000,000,000 ms %
                                                    // 2,147,483,647 = 852,516,353, so items posted in
                                                    // different milliseconds get different ids.
                                                    new MessageNotification(
                                                                    DHotelService.this,
                                                                    title,
                                                                    content,
                                                                    type,
                                                                    id,
                                                                    actiontype,
                                                                    Long.valueOf(System
                                                                                    .currentTimeMillis()
                                                                                    % Integer.MAX_VALUE)
                                                                                    .intValue(),
                                                                                    0);
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(Throwable throwable)
                        {
                            Utils.Log(TAG, throwable.toString());
                        }
                    };
                    // Posted on the Timer thread with this service as context; the handler above
                    // processes the reply.
                    DHotelRestClient.post(DHotelService.this,
                                    DHotelRestClient.GETMSG, dhotelrequestparams,
                                    dhotelresponsehandler);
                }
            }, messageAfterTime, messageLimitTime);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy()
    {
        Log.e(TAG, "DHotelService::OnDestroy");
        // Null only if startMessageTimer threw before creating the timer; cancel stops future
        // polls but not a run already in progress.
        if (messageTimer != null)
        {
            messageTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        Log.e(TAG, "DHotelService::OnStart");
        super.onStart(intent, startId);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        Log.e(TAG, "DHotelService::OnUnBind" + intent.getAction());
        return super.onUnbind(intent);
    }

    /**
     * Returns the started thread, or null when external storage is not mounted or the fallback
     * folder cannot be made, so callers must null-check. The caller's handler receives the
     * thread's progress messages.
     */
    public HttpDownloadThread downloadAndInstall(String url, String packageName, String appName, String icon, Handler _Handler, boolean is_update)
    {
        String sdcard = Environment.getExternalStorageState();
        HttpDownloadThread downThread = null;
        // Writing to the shared download folder needs external storage in the mounted state, not
        // read-only or removed.
        if (Environment.MEDIA_MOUNTED.equals(sdcard))
        {
            String apkPathName = null;
            // 保存下载到的文件的目录
            if (Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).exists())
            {
                Utils.Log("TAG", "SDCARD 存在 DOWNLOAD文件夹");
                apkPathName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
            }
            else
            {
                try
                {
                    String sdcarddirpath = Environment.getExternalStorageDirectory().getPath();
                    Utils.Log("TAG", "Environment.getExternalStorageDirectory().getPath() = " + sdcarddirpath);

                    // 下载到SD卡根目录下Download文件夹中
                    File apkFile = new File(sdcarddirpath + "/" + Environment.DIRECTORY_DOWNLOADS+ "/");
                    // mkdirs returns false rather than throwing when it fails, so only an
                    // exception in the steps above reaches the catch.
                    apkFile.mkdirs();
                    apkPathName = apkFile.getPath();
                    Utils.Log("TAG", "sd卡中没有download文件夹，创建download文件夹");
                } catch (Exception e)
                {
                    Utils.Log("TAG", "Create download Exception . No SdCard, Can't Run!");
                    return downThread;
                }
            }

            Utils.Log("DHotelService", apkPathName);
            downThread = new HttpDownloadThread(this, url,apkPathName, packageName, appName, icon, _Handler, is_update);
            // Set before start so the thread sees the install flag and agent from its first step.
            downThread.setInstall(true);
            // Called ahead of reading Utils.network_type for the agent; keep this order when
            // moving these lines.
            Utils.getNumFromTel();
            downThread.setAgent(Utils.network_type);
            downThread.setContext(this);
            downThread.start();
        } else
        {
            // downThread stays null on this path, and that null is what the caller receives.
            Utils.Log("TAG", "No SdCard, Can't Run!");
        }
        return downThread;
    }
}
