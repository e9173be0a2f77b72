/*
 * Reads the SDK settings from the app manifest meta-data and keeps them as one immutable object
 * for the whole process. getInstance creates that object lazily under a lock through readConfig.
 * readConfig fetches the meta-data bundle from the package manager, and the constructor checks the
 * required keys and fills defaults for the optional ones. getRouterAddr picks a router host from
 * the mode and, in production, from the region.
 */
package com.bradalin.inspire.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ACConfig {
    /**
     * These region codes are the values of the "region" meta-data key and are matched in
     * getRouterAddr.
     */
    public static final int REGIONAL_CHINA = 0;//中国
    public static final int REGIONAL_SOUTHEAST_ASIA = 1;//东南亚
    public static final int REGIONAL_EAST_CHINA = 2;//华东
    public static final int REGIONAL_NORTH_AMERICA = 3;//北美
    public static final int REGIONAL_CENTRAL_EUROPE = 4;//中欧
    /**
     * These are the values of the "mode" meta-data key. Only production mode consults the region.
     */
    public static final int DEV_MODE = -1;//开发模式
    public static final int TEST_MODE = 0;//测试模式
    public static final int PRODUCTION_MODE = 1;//生产模式
    public static final String DEV_ROUTER_ADDR = "dev.cloud-router.example:5000";
    public static final String SANDBOX_ROUTER_ADDR = "test.cloud-router.example:5000";
    public static final String ONLINE_ROUTER_ADDR_CHINA = "production.cloud-router.example:5000";
    public static final String ONLINE_ROUTER_ADDR_SOUTHEAST = "earouter.cloud-router.example:5000";
    public static final String ONLINE_ROUTER_ADDR_EAST_CHINA = "ecrouter.cloud-router.example:5000";
    public static final String ONLINE_ROUTER_ADDR_CENTERAL_EUPOPE = "eurouter.cloud-router.example:5000";
    public static final String ONLINE_ROUTER_ADDR_NORTH_AMERICA = "amrouter.cloud-router.example:5000";
    /**
     * Preferences file name and key prefix that Inspire uses for the saved version and uid.
     */
    public static final String REFERRER_PREFS_NAME = "com.bradalin.inspire.utils.ReferralInfo";
    public static final String KEY_HEAD = "bradalin_inspire_private_";
    /**
     * Guards the lazy creation of sInstance.
     */
    private static final Object sInstanceLock = new Object();
    private static ACConfig sInstance;

    private final int MODE;
    private final int REGION;
    private final String DOMAIN;
    private final int DEVELOPER_ID;
    private final String ACCESS_KEY;
    private final String SECRET_KEY;
    private final int BULK_SIZE;
    private final int FLUSH_INTERVAL;
    private final int MINIMUM_DATABASE_LIMIT;


    ACConfig(Bundle metaData) {
        DOMAIN = metaData.getString("major-domain");
        DEVELOPER_ID = metaData.getInt("developer-id");
        ACCESS_KEY = metaData.getString("access-key");
        SECRET_KEY = metaData.getString("secret-key");

        // A missing developer-id reads as 0, the default of Bundle.getInt, so it counts as unset.
        // Any missing required key throws here, including the empty bundle that readConfig
        // supplies.
        if (DOMAIN == null || DEVELOPER_ID == 0 || ACCESS_KEY == null || SECRET_KEY == null) {
            throw new NullPointerException("please config meta-data on AndroidManifest.xml first");
        }

        // Optional values fall back to test mode, the China region, bulk size 100, a 60 s flush
        // interval and a 20 MB database limit.
        MODE = metaData.getInt("mode", TEST_MODE);
        REGION = metaData.getInt("region", REGIONAL_CHINA);

        BULK_SIZE = metaData.getInt("bulk-size", 100);
        FLUSH_INTERVAL = metaData.getInt("flush-interval", 60 * 1000);
        // 20 * 1024 * 1024 = 20,971,520 bytes.
        MINIMUM_DATABASE_LIMIT = metaData.getInt("minimum-database-limit", 20 * 1024 * 1024);// 20MB
    }

    public static ACConfig getInstance(Context ctx) {
        synchronized (sInstanceLock) {
            // Only the first caller's context is used. Later calls return the cached object
            // whatever context they pass.
            if (null == sInstance) {

                Context appContext = ctx.getApplicationContext();
                sInstance = readConfig(appContext);
            }
        }
        return sInstance;
    }

    static ACConfig readConfig(Context appContext) {
        String packageName = appContext.getPackageName();
        try {
            ApplicationInfo appInfo = appContext.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle configBundle = appInfo.metaData;
            // metaData is null when the manifest declares none, and the empty bundle then fails
            // the required-key check in the constructor.
            if (null == configBundle) {
                configBundle = new Bundle();
            }

            return new ACConfig(configBundle);
        } catch (PackageManager.NameNotFoundException e) {
            // The checked lookup failure is wrapped in an unchecked exception, so callers do not
            // need to declare it.
            throw new RuntimeException("Can't readConfig with package name " + packageName, e);
        }
    }

    public int getMode() {
        return MODE;
    }

    public int getRegion() {
        return REGION;
    }

    public String getDomain() {
        return DOMAIN;
    }

    public int getDeveloperId() {
        return DEVELOPER_ID;
    }

    public String getAccessKey() {
        return ACCESS_KEY;
    }

    public String getSecretKey() {
        return SECRET_KEY;
    }

    /**
     * Fixed at 5, not read from the meta-data.
     */
    public int getAuthTimeout() {
        return 5;
    }

    public int getBulkSize() {
        return BULK_SIZE;
    }

    public int getFlushInterval() {
        return FLUSH_INTERVAL;
    }

    public int getMinimumDatabaseLimit() {
        return MINIMUM_DATABASE_LIMIT;
    }

    /**
     * Any mode other than -1 or 0 counts as production. For example, mode 1 with region 3 gives
     * the North America host, and mode 1 with an unlisted region such as 7 falls through to the
     * China host.
     */
    public String getRouterAddr() {
        if (MODE == DEV_MODE)
            return DEV_ROUTER_ADDR;
        else if (MODE == TEST_MODE)
            return SANDBOX_ROUTER_ADDR;
        else {
            if (REGION == REGIONAL_CENTRAL_EUROPE)//中欧
                return ONLINE_ROUTER_ADDR_CENTERAL_EUPOPE;
            else if (REGION == REGIONAL_NORTH_AMERICA)//北美
                return ONLINE_ROUTER_ADDR_NORTH_AMERICA;
            else if (REGION == REGIONAL_SOUTHEAST_ASIA)//东南亚
                return ONLINE_ROUTER_ADDR_SOUTHEAST;
            else if(REGION == REGIONAL_EAST_CHINA)//华东
                return ONLINE_ROUTER_ADDR_EAST_CHINA;
            else//中国
                return ONLINE_ROUTER_ADDR_CHINA;
        }
    }

    public String getQueryEngineServiceName() {
        return "zc-queryengine";
    }

    public int getQueryEngineServiceVersion() {
        return 1;
    }
}
