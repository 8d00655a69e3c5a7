/*
 * Collects app events, scores them against a per-event config and posts them as signed JSON arrays
 * to a server, caching them in SharedPreferences while no device id or config is loaded. init
 * stores the parameters and context, then register runs four steps in order: load or request the
 * device id, load or request the score config, resend cached events, and check next-day retention.
 * event filters by the config and adds the event's score to a persisted total, which triggers one
 * kbi event at 100. It also drops one_time events after their first pass, then caches or sends.
 * setUser_id also looks up a birth date once and reports bind_idcard as adult or not.
 */
package com.velbetor.tfsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eager singleton reached through getInstance; init must run first because most methods read
 * mInitParams and mContext, and getSpByFileName needs mContext.
 */
class TFSdkInner {
    /**
     * Preferences file holding the device id under SP_DEVICE_ID_KEY.
     */
    private static final String SP_FILE = "TF_INFO";
    /**
     * Preferences file holding the stored score config, the running score total and, for each
     * one_time event, a true flag under its own name once it has been reported.
     */
    private static final String SP_SCORE_CONFIG_FILE = "SCORE_INFO";
    /**
     * Preferences file holding the first-launch day of month for d1 and the flag that the
     * birth-date check has been reported.
     */
    private static final String SP_D1_FILE = "d1File";
    /**
     * Preferences file holding the JSON array of events waiting to be sent.
     */
    private static final String SP_CACHE_EVENT_FILE = "cacheEventFile";
    private static final String SP_DEVICE_ID_KEY = "deviceId";
    private static final String SP_CLICK_ID_KEY = "clickId";
    private static final String SP_SCORE_CONFIG_KEY = "scoreConfig";
    private static final String SP_CACHE_EVENT_KEY = "cacheEventKey";
    private static final String SP_D1_KEY = "d1Key";
    private static final String SP_SCORE_TOTAL = "totalScore";
    private static final String SP_VERIFY_NAME_KEY="isReportVerify";
    private TFSdkInitParams mInitParams;
    private TFSdkManager.TFSdkListener mListener;
    /**
     * Score total at which kbi is sent once; the stored total is then set to -1.
     */
    private static final int kbiScore = 100;
    private String device_id;
    /**
     * Set once the total reaches kbiScore or a stored -1 is seen; while true, event skips scoring.
     * It is not persisted, so after a restart doAddupScore finds the -1 again on the first scored
     * event.
     */
    private boolean isAlreadyReportKbi;
    private String user_id;
    private TFSdkDesUtil tfSdkDesUtil;
    //默认配置
    private String defaultConfig="{\n" +
            "    \"open\": {\n" +
            "        \"type\": \"every_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": false\n" +
            "    }, \n" +
            "    \"login\": {\n" +
            "        \"type\": \"every_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"create_account\": {\n" +
            "        \"type\": \"one_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"create_role\": {\n" +
            "        \"type\": \"one_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"enter_game\": {\n" +
            "        \"type\": \"every_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"post_pay\": {\n" +
            "        \"type\": \"every_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"pay\": {\n" +
            "        \"type\": \"every_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"bind_mobile\": {\n" +
            "        \"type\": \"one_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"bind_idcard\": {\n" +
            "        \"type\": \"one_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"d1\": {\n" +
            "        \"type\": \"one_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": true\n" +
            "    }, \n" +
            "    \"online\": {\n" +
            "        \"type\": \"every_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": false\n" +
            "    }, \n" +
            "    \"upgrade\": {\n" +
            "        \"type\": \"every_time\", \n" +
            "        \"score\": 0, \n" +
            "        \"disabled\": false\n" +
            "    }\n" +
            "}";
    //保存事件类型所需的map
    private final Map<String, String> eventToTypeMap = new HashMap<>();
    /**
     * Keys are event names from the config; event drops any name missing here except open and kbi.
     * one_time entries are removed after their first pass.
     */
    private final Map<String, Integer> eventToScoreMap = new HashMap<>();

    /**
     * Filled by init with app_id, package_name and company_id, and added to every event POST next
     * to the sign header.
     */
    private final Map<String, String> headerMap = new HashMap<>();

    private static final TFSdkInner instance = new TFSdkInner();

    private Context mContext;

    private TFSdkInner() {

    }

    /**
     * Stores the id used in every later event body, then checks age once; needs init first since
     * reportVerifyName reads mInitParams.
     */
    public void setUser_id(String user_id) {
        this.user_id = user_id;
        reportVerifyName();
    }
    private void reportVerifyName() {
        // Without a verify key no lookup is made and the flag stays unset, so a later call made
        // with a key would still look up.
        if(TextUtils.isEmpty(mInitParams.verifyNameKey)){
            log("没实名参数，不上报");
            return;
        }
        SharedPreferences spByFileName = getSpByFileName(SP_D1_FILE);
        // Once a birth date has been reported, the lookup is skipped for all later user ids on
        // this install.
        if(spByFileName.getBoolean(SP_VERIFY_NAME_KEY, false)){
            return;
        }

        // The oid joins userType and user_id with an underscore, e.g. userType 1 and user 42 give
        // oid 1_42.
        String url="https://cid.ssl.analytics.example/api/v2/default/cid?oid=" +mInitParams.userType+"_"+ user_id+"&key="+mInitParams.verifyNameKey;
        log("reportVerifyName="+url);
        TFSdkNetworkUtils.httpGetRequestAsync(url, new TFSdkNetworkUtils.HttpCallbackListener() {
            @Override
            public void onFinish(String response) {
                log("获取用户信息结果:"+response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // Only code 200 with an 8-character ymd leads to a report; any other reply or
                    // a parse failure leaves the flag unset, so the next setUser_id asks again.
                    if(code==200){
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        String birthday = jsonData.getString("ymd");
                        log("birthday:"+ birthday);
                        if(birthday.length()==8){
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                            // Both dates become yyyyMMdd integers so that subtracting them
                            // compares whole dates.
                            int nowYmd = Integer.parseInt(df.format(new Date()));
                            int birthdayYmd = Integer.parseInt(birthday);
                            // Two yyyyMMdd dates differ by 180000 or more once the 18th birthday has
                            // come. For example, ymd "20070915" sends "0" on 20250914 and "1" on
                            // 20250915.
                            if(nowYmd-birthdayYmd>=180000){
                                event("bind_idcard", "1","");
                            }else{
                                event("bind_idcard", "0","");
                            }
                            // The flag is set whether the result was adult or not, so the lookup
                            // succeeds at most once.
                            spByFileName.edit().putBoolean(SP_VERIFY_NAME_KEY, true).commit();
                        }
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }


    /**
     * 初始化方法
     *
     * @param context        上下文
     * @param tfSdkInitParams 初始化参数
     * @param listener       监听
     */
    public void init(Context context, TFSdkInitParams tfSdkInitParams, TFSdkManager.TFSdkListener listener) {
        // With a null params or listener nothing is stored, and later calls that read mInitParams
        // or mContext would fail.
        if (tfSdkInitParams == null || listener == null) {
            return;
        }
        mInitParams = tfSdkInitParams;
        // A WebView must be created on the main thread; its user agent string goes into every
        // event body as ua.
        mInitParams.ua = new WebView(context).getSettings().getUserAgentString();
        mListener = listener;
        mContext = context;
        // Set here once, then used as request headers by both POST paths.
        headerMap.put("app_id", mInitParams.app_id);
        headerMap.put("package_name", mInitParams.package_name);
        headerMap.put("company_id", mInitParams.company_id);


        try {
            int desInfo = context.getResources().getIdentifier("key_sed", "string", context.getPackageName());
        } catch (Exception e) {
            log("初始化des失败" + e.getMessage());
        }

        //登录到sdk服务，拿到device_id，如果存在device_id，则不再请求，直接登录
        register();


    }


    /**
     * 登录到sdk服务，拿到device_id，如果存在device_id，则不再请求，直接登录
     */
    private void register() {
        //登录TF服务器
        doCheckDeviceId();

        //请求分数配置信息
        doCheckConfigInfo();
        //上报缓存事件
        doReportCacheEvent();
        //发起d1事件统计
        doReportD1();

    }

    /**
     * 登录TF服务器
     */
    private void doCheckDeviceId() {
        //判断本地是否存在device_id，不存在则需要发起一次http请求获取，并缓存本地
        getServerDeviceId();
        // getServerDeviceId has just loaded the stored id, or an empty string if none.
        if (TextUtils.isEmpty(device_id)) {
            //不存在device_id，去发起验证赋值
            log("deviceId不存在，去请求");
            // Without base_url no request is made and open is not sent; events then stay cached
            // until a later init gets an id.
            if (TextUtils.isEmpty(mInitParams.base_url)) {
                log("投放地址为空------");
                return;
            }
            Map<String, String> params = new HashMap<>();
            String url = mInitParams.base_url + "/sdk/regirest";
            params.put("app_id", mInitParams.app_id);
            params.put("package_name", mInitParams.package_name);
            params.put("company_id", mInitParams.company_id);
            params.put("oaid", mInitParams.oaid);
            params.put("imei", getIMEI(mContext));
            // Parameters are appended as raw strings in HashMap iteration order, the first after ?
            // and the rest after &, e.g. ?app_id=a&oaid=b with the order not fixed.
            boolean isFirst = true;
            for (String key : params.keySet()) {
                if (isFirst) {
                    isFirst = false;
                    url = url + "?" + key + "=" + params.get(key);
                }else {
                    url = url + "&" + key + "=" + params.get(key);
                }
            }
            // The request is asynchronous, so register goes on to doCheckConfigInfo and
            // doReportCacheEvent while device_id is still empty; doReportCacheEvent then returns
            // without sending.
            TFSdkNetworkUtils.httpGetRequestAsync(url, new TFSdkNetworkUtils.HttpCallbackListener() {
                @Override
                public void onFinish(String response) {
                    Log.i("TFSdkManager", response);
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A reply without device_id throws JSONException and leaves the id unset,
                        // so the next init asks again.
                        device_id = jsonObject.getString("device_id");
                        saveServerDeviceId(device_id);
                        //登录成功flush事件
                        event("open", "","");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String error) {
                    Log.e("TFSdkManager", error);
                }
            });
        } else {
            // doCheckConfigInfo has not run yet, so on the first init the score map is empty and
            // open is cached; doReportCacheEvent, which runs next, then sends it with the rest.
            event("open", "","");
        }

    }

    /**
     * 请求分数各配置信息
     */
    private void doCheckConfigInfo() {
        // A stored config is used as it is and never refreshed; only an empty value triggers the
        // request.
        SharedPreferences spByFileName = getSpByFileName(SP_SCORE_CONFIG_FILE);
        String scoreConfig = spByFileName.getString(SP_SCORE_CONFIG_KEY, "");
        if (TextUtils.isEmpty(scoreConfig)) {
            log("分数获取配置信息为空，去请求");
            if (TextUtils.isEmpty(mInitParams.scoreConfigUrl)) {
                log("分数获取配置地址为空------");
            }
            TFSdkNetworkUtils.httpGetRequestAsync(mInitParams.scoreConfigUrl, new TFSdkNetworkUtils.HttpCallbackListener() {
                @Override
                public void onFinish(String response) {
                    log("分数请求配置信息=" + response);
                    // The response is stored only once it parses; later launches read it from here
                    // and never request it again. A bad reply is handled like a network error.
                    if (readScoreInfoToMap(response)) {
                        getSpByFileName(SP_SCORE_CONFIG_FILE).edit().putString(SP_SCORE_CONFIG_KEY, response).commit();
                    } else {
                        readScoreInfoToMap(defaultConfig);
                    }


                }

                @Override
                public void onError(String error) {
                    log("分数请求配置信息失败" + error);
                    // The default config is only loaded into memory on a network error or a bad
                    // reply. It is never persisted, so the request is retried on the next launch.
                    readScoreInfoToMap(defaultConfig);
                }
            });
        } else {
            log("分数获取配置信息不为空");
            // Reading the stored copy is synchronous, so the maps are filled before
            // doReportCacheEvent and doReportD1 run.
            readScoreInfoToMap(scoreConfig);

        }
    }

    /**
     * 读取配置信息到map中
     *
     * @param scoreConfig 配置信息
     * @return whether the whole config parsed
     */

    private boolean readScoreInfoToMap(String scoreConfig) {
        try {
            // Entries are added one by one, so if a later entry fails to parse, earlier ones stay
            // in the maps and false is returned; the caller then loads defaultConfig on top,
            // overwriting matching keys.
            JSONObject jsonObject = new JSONObject(scoreConfig);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject eventConfig = jsonObject.getJSONObject(key);
                // Only type and score are read from each entry; other fields such as disabled have
                // no effect here.
                String type = eventConfig.getString("type");
                int score = eventConfig.getInt("score");
                //向map中添加配置数据
                log("解析--" + key + "=" + score);
                // A one_time event already flagged true is left out, so event drops it from then
                // on.
                boolean isReport = getSpByFileName(SP_SCORE_CONFIG_FILE).getBoolean(key, false);
                if (isReport && TextUtils.equals(type, "one_time")) {
                    log("类型" + key + "上报过了，不累计");
                } else {
                    eventToScoreMap.put(key, score);
                    eventToTypeMap.put(key, type);
                }

            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 沉积的事件上报
     */
    private void doReportCacheEvent() {
        // Without a device id the cache is kept for a later init; event itself never sends the
        // cache.
        if (TextUtils.isEmpty(device_id)) {
            return;
        }
        final SharedPreferences sharedPre = getSpByFileName(SP_CACHE_EVENT_FILE);
        String cacheEvent = sharedPre.getString(SP_CACHE_EVENT_KEY, "");
        if (!TextUtils.isEmpty(cacheEvent)) {
            try {
                log("上报缓存的事件=" + cacheEvent);
                Map<String, String> headers = new HashMap<>();
                // The sign is the lowercase hex MD5 of the exact body followed by sign_key, so the
                // body sent must be the same string that was hashed.
                String sign = getMD5Hex(cacheEvent + mInitParams.sign_key);
                headers.put("sign", sign);
                headers.putAll(headerMap);
                TFSdkNetworkUtils.httpPostRequestAsync(mInitParams.base_url + "/sdk/event", headers, cacheEvent, new TFSdkNetworkUtils.HttpCallbackListener() {
                    @Override
                    public void onFinish(String response) {
                        Log.i("TFSdkManager", response);
                        // Only the sent events are cleared, and only on success. After a failure
                        // they are kept and resent on the next init; events cached meanwhile stay.
                        synchronized (TFSdkInner.this) {
                            // This holds the instance lock that event also holds, so doCacheEvent
                            // cannot append between this read and the write below.
                            try {
                                JSONArray cached = new JSONArray(sharedPre.getString(SP_CACHE_EVENT_KEY, "[]"));
                                JSONArray rest = new JSONArray();
                                // Events appended after the send sit past the sent count, e.g. 3
                                // sent and 5 now stored keeps entries 3 and 4.
                                for (int i = new JSONArray(cacheEvent).length(); i < cached.length(); i++) {
                                    rest.put(cached.get(i));
                                }
                                if (rest.length() == 0) {
                                    sharedPre.edit().remove(SP_CACHE_EVENT_KEY).commit();
                                } else {
                                    sharedPre.edit().putString(SP_CACHE_EVENT_KEY, rest.toString()).commit();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The listener gets cacheEvent once for the whole batch, not a call per
                        // event.
                        mListener.onSuccess("cacheEvent");
                    }

                    @Override
                    public void onError(String error) {
                        Log.e("TFSdkManager", error);
                        mListener.onFailed("eventType", error);
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    /**
     * 发起事件统计，该事件已配置过
     *
     * @param eventType   事件类型
     * @param commonValue 值
     * @param uniqueId    唯一标识
     */
    public synchronized void event(String eventType, String commonValue, String uniqueId) {
        log("当前传过来的类型 = " + eventType);
        log("scoreMap= " + eventToScoreMap.keySet().toString());
        log("scoreMapValue= " + eventToScoreMap.values().toString());
        //如果当前事件没有监听，不再统计给kbi服务器
        if (!eventToScoreMap.containsKey(eventType)&&!TextUtils.equals("open",eventType)&&!TextUtils.equals("kbi",eventType)) {
            log("事件不再统计=" + eventType);
            return;
        }

        // Scoring comes before the one_time removal, so a one_time event still adds its score on
        // its single pass.
        if (!isAlreadyReportKbi) {
            doAddupScore(eventType);
        }
        doRemoveOneReportInMap(eventType);

        //如果device_id或者config不存在，直接缓存event
        if (TextUtils.isEmpty(device_id) || eventToScoreMap.size() == 0) {
            // A cached event waits for the next init, since only doReportCacheEvent sends the
            // cache.
            doCacheEvent(eventType, commonValue,uniqueId);
        } else {
            //上报事件
            doReportEvent(eventType, commonValue,uniqueId);
        }

    }

    /**
     * 该事件是累计事件类型，累计到总分中
     *
     * @param eventType 事件类型
     */
    private void doAddupScore(String eventType) {
        //判断当eventType在map集合存在
        if (eventToScoreMap.containsKey(eventType)) {
            //总分为-1表示kbi已上报，不再累加
            SharedPreferences spByFileName = getSpByFileName(SP_SCORE_CONFIG_FILE);
            String scoreTotal = spByFileName.getString(SP_SCORE_TOTAL, "0");
            // The total is stored as a string and parsed back on every scored event.
            int totalScore = Integer.parseInt(scoreTotal);

            if (totalScore == -1) {
                log("kbi已经上报了，不再计数");
                isAlreadyReportKbi = true;
                return;
            }
            log("当前总分=" + totalScore + "+" + eventToScoreMap.get(eventType));
            if (TextUtils.equals(eventToTypeMap.get(eventType), "online")) {
                totalScore += eventToScoreMap.get(eventType) * 5;
            } else {
                totalScore += eventToScoreMap.get(eventType);
            }
            // E.g. a stored 95 plus a score of 10 gives 105, which sends kbi and stores -1; 95
            // plus 4 stores 99.
            if (totalScore >= kbiScore) {
                //发起kbi上报
                isAlreadyReportKbi = true;
                // The lock is reentrant, so this nested call runs at once; kbi passes the name
                // filter, is not scored because the flag is already set, and is sent or cached
                // before -1 is written.
                event("kbi", "","");
                getSpByFileName(SP_SCORE_CONFIG_FILE).edit().putString(SP_SCORE_TOTAL, "-1").commit();
            } else {
                getSpByFileName(SP_SCORE_CONFIG_FILE).edit().putString(SP_SCORE_TOTAL, String.valueOf(totalScore)).commit();
            }
        }
    }

    /**
     * Drops a one_time event from both maps and flags it in SCORE_INFO, so readScoreInfoToMap
     * skips it on later launches. The flag is written before the send, so a failed send is not
     * followed by another pass for that event.
     */
    private void doRemoveOneReportInMap(String eventType) {
        //判断map中是否包含eventType
        if (eventToTypeMap.containsKey(eventType) && TextUtils.equals("one_time", eventToTypeMap.get(eventType))) {
            //将此类型上报一次移除掉
            log("此类型上报一次=" + eventType);
            eventToTypeMap.remove(eventType);
            eventToScoreMap.remove(eventType);
            getSpByFileName(SP_SCORE_CONFIG_FILE).edit().putBoolean(eventType, true).commit();
        }

    }

    /**
     * 缓存事件
     *
     * @param eventType     事件类型
     * @param commonValue   值
     * @param uniqueId      唯一标识
     */
    private void doCacheEvent(String eventType, String commonValue, String uniqueId) {
        // log_time is taken now, so a cached event keeps the time it was recorded rather than when
        // it is sent.
        JSONObject jsonObject = eventToReportJsonObj(eventType, commonValue, uniqueId);
        if (jsonObject == null) {
            return;
        }
        final SharedPreferences sharedPre = getSpByFileName(SP_CACHE_EVENT_FILE);
        String cacheEvent = sharedPre.getString(SP_CACHE_EVENT_KEY, "");
        try {
            JSONArray jsonArray = null;
            if (!TextUtils.isEmpty(cacheEvent)) {
                jsonArray = new JSONArray(cacheEvent);
            } else {
                jsonArray = new JSONArray();
            }
            jsonArray.put(jsonObject);
            // The whole array is rewritten each time, so the cache grows until a successful
            // doReportCacheEvent clears the part it sent.
            sharedPre.edit().putString(SP_CACHE_EVENT_KEY, jsonArray.toString()).commit();
            Log.e("缓存起来的事件=", jsonArray.toString());
        } catch (Exception e) {
        }

    }

    /**
     * 上报事件
     *
     * @param eventType   事件类型
     * @param commonValue 值
     * @param uniqueId    唯一标识
     */
    private void doReportEvent(String eventType, String commonValue, String uniqueId) {
        JSONObject jsonObject = eventToReportJsonObj(eventType, commonValue, uniqueId);
        if (jsonObject == null) {
            return;
        }
        //网络请求发事件
        try {
            // Each event goes out alone in a one-element array, the same shape as a cached batch.
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(jsonObject);
            Log.i("TFSdkManager", jsonArray.toString());
            Map<String, String> headers = new HashMap<>();
            String sign = getMD5Hex(jsonArray.toString() + mInitParams.sign_key);
            headers.put("sign", sign);
            headers.putAll(headerMap);
            TFSdkNetworkUtils.httpPostRequestAsync(mInitParams.base_url + "/sdk/event", headers, jsonArray.toString(), new TFSdkNetworkUtils.HttpCallbackListener() {
                @Override
                public void onFinish(String response) {
                    Log.i("TFSdkManager", response);
                    // A failed send is only passed to the listener; the event is not cached again.
                    mListener.onSuccess(eventType);
                }

                @Override
                public void onError(String error) {
                    Log.e("TFSdkManager", error);
                    mListener.onFailed(eventType, error);
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * d1留存
     */
    private void doReportD1() {
        SharedPreferences spByFileName = getSpByFileName(SP_D1_FILE);
        // Stored values: 0 means no launch recorded yet, 1 to 31 the day of month of the first
        // launch, -1 done.
        int enterTime = spByFileName.getInt(SP_D1_KEY, 0);
        if (enterTime == -1) {
            log("次日留存上报过了");
            return;
        }
        String currentTime = getTime();
        log(currentTime);
        // getTime gives yyyy-MM-dd HH:mm:ss, so the third dash part starts with the two-digit day,
        // e.g. 2025-03-07 14:02:11 yields 7.
        int currentDay = Integer.parseInt(currentTime.split("-")[2].substring(0, 2));
        // Yesterday's day of month follows month ends, e.g. a first launch on the 31st still
        // matches a launch on the 1st of the next month.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        log("当前天=" + currentDay);
        // Only the day of month is stored, so a launch on the same day number in a later month
        // takes the same-day branch and tracking continues.
        if (enterTime == 0) {
            log("记录第一次进入时间=" + currentDay);
            spByFileName.edit().putInt(SP_D1_KEY, currentDay).commit();
            return;
        } else if (currentDay - enterTime == 0) {
            //第一次进入时间为当天，不是次日留存
            return;
        } else if (yesterday.get(Calendar.DAY_OF_MONTH) == enterTime) {
            //是次日留存，发起请求,并将值改为-1
            event("d1", "","");
        }
        // Any gap other than 0 days ends tracking. Only a launch on the day after reports "d1".
        spByFileName.edit().putInt(SP_D1_KEY, -1).commit();

    }


    /**
     * user_id and device_id are read at call time, so a cached event keeps the values it had when
     * recorded; a null value given to JSONObject.put leaves that key out.
     */
    private JSONObject eventToReportJsonObj(String eventType, String commonValue, String uniqueId) {
        Log.e("tfsdk存入类型=", eventType);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action_name", eventType);
            jsonObject.put("log_time", getTime());
            jsonObject.put("oaid", mInitParams.oaid);
            jsonObject.put("user_id", user_id);
            jsonObject.put("imei", getIMEI(mContext));
            jsonObject.put("value", commonValue);
            jsonObject.put("ua", mInitParams.ua);
            jsonObject.put("device_id", device_id);
            jsonObject.put("unique", uniqueId);
            return jsonObject;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Reached only on JSONException, which both callers treat as nothing to send.
        return null;

    }

    /**
     * Returns the digest of the UTF-8 bytes as 32 lowercase hex characters.
     */
    private String getMD5Hex(String inputStr) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(inputStr.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] byteArray = md.digest();
        return getBase16String(byteArray);
    }

    /**
     * Each byte is masked to 0..255 and padded to two digits, e.g. 0x0A becomes 0a rather than a.
     */
    private String getBase16String(byte[] bytes) {
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            if (Integer.toHexString(0xFF & bytes[i]).length() == 1) {
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & bytes[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & bytes[i]));
            }
        }
        return md5StrBuff.toString();
    }


    /**
     * Any exception, such as a SecurityException without phone-state permission, leaves the empty
     * string.
     */
    private static String getIMEI(Context context) {
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
        }
        return imei;
    }


    /**
     * 获取缓存的device_id信息
     */
    private void getServerDeviceId() {
        // An empty string means no id yet, which doCheckDeviceId tests for.
        SharedPreferences sharedPreferences = getSpByFileName(SP_FILE);
        device_id = sharedPreferences.getString(SP_DEVICE_ID_KEY, "");

    }

    private void saveServerDeviceId(String device_id) {
        SharedPreferences sharedPreferences = getSpByFileName(SP_FILE);
        sharedPreferences.edit()
                .putString(SP_DEVICE_ID_KEY, device_id).commit();
    }


    /**
     * 获取当前时间的字符串
     *
     * @return 时间
     */
    private String getTime() {
        // Uses the local time zone; doReportD1 parses the day out of this exact format.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        return df.format(new Date());// new Date()为获取当前系统时间
    }

    /**
     * Online-time tracking is passed to TFOnlineReport unchanged.
     */
    public void onResume(Context activity) {
        TFOnlineReport.getInstance().onResume(activity);
    }

    public void onStop(Context activity) {
        TFOnlineReport.getInstance().onStop(activity);
    }

    public void onDestroy() {
        TFOnlineReport.getInstance().onDestroy();
    }

    private void log(String msg) {
        Log.i("poolsdk.TFSdkManager", msg);
    }

    public static TFSdkInner getInstance() {
        return instance;
    }

    /**
     * Each file name is a separate private preferences file; needs mContext from init.
     */
    private SharedPreferences getSpByFileName(String fileName) {
        return mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

}
