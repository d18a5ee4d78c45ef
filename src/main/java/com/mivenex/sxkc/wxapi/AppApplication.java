/*
 * Adapts the shared application base for the sxkc distribution: it supplies the distribution key
 * and package name, registers the gaode map implementation at construction, and fills the
 * registries the base class passes in with a view creator, two actions and the map controllers.
 * initBugly sets up the Bugly upgrade module from an app config key and starts the SDK, and the
 * inherited initbugly flag makes every later call return at once.
 */
package com.mivenex.sxkc.wxapi;

import android.os.Environment;
import android.widget.Toast;

import com.mivenex.Cmd.ActionMapNavi;
import com.mivenex.Cmd.ActionMngCheckUpdate;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.IData;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.CreatorAbsMapView;
import com.mivenex.map.GaodeMapImp;
import com.mivenex.map.IMap;
import com.mivenex.map.MapInitHelper;
import com.mivenex.map.MapUtils;
import com.mivenex.sxkc.BuildConfig;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import java.util.Map;
import java.util.TreeMap;

public class AppApplication extends MyApplication {
    @Override
    public String distribute() {
        return "sxkc";
    }

    @Override
    public String packName() {
        return "com.mivenex.sxkc";
    }

    @Override
    public String wxappid() {
        return "YOUR_WX_APP_ID";
    }

    public AppApplication() {
        // 地图实现类
        MapUtils.regMap("gaode", new MapUtils.mapCreator() {
            public IMap newObject() {
                return new GaodeMapImp();
            }
        });
    }

    /**
     * The registry holds classes, not instances, under lowercase keys such as absmapview.
     */
    public void initViewCreateor(Map<String, Class> maps) {
        maps.put("absmapview", CreatorAbsMapView.class);
    }

    /**
     * The keys navi and updchk point at the map navigation and update-check action classes.
     */
    public void initAction(TreeMap<String, Class> maps) {
        maps.put("navi", ActionMapNavi.class);
        maps.put("updchk", ActionMngCheckUpdate.class);
    }

    /**
     * Controller registration is left wholly to MapInitHelper.
     */
    public void initController(TreeMap<String, ControllerHelper.CfgCreator> maps) {
        MapInitHelper.initController(maps);
    }

    /**
     * Empty: this distribution registers no extra data sources or formatters.
     */
    public static void initData(Map<String, IData> maps) {
    }

    public static void initFormatter(Map<String, IFormatter> maps) {
    }

    public void initBugly() {
        String appid = UtilsApp.gsAppCfg().get("application.third.bugly.android");

        // The flag is set before the app ID check, so a first call with an empty ID still makes
        // all later calls skip initialisation.
        if (initbugly)
            return;
        initbugly = true;
        if (appid.isEmpty())
            return;

        // 设置SDK的初始化默认值
        Beta.autoInit = true;
        // Downloaded upgrade packages are stored in the public Downloads directory.
        Beta.storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Beta.showInterruptedStrategy = false;
        // Upgrade dialogs may appear only over the base MainActivity.
        Beta.canShowUpgradeActs.add(com.mivenex.Activity.MainActivity.class);

        // Only a successful upgrade and a completed download show a toast; the other callbacks do
        // nothing.
        Beta.upgradeStateListener = new UpgradeStateListener() {
            @Override
            public void onUpgradeSuccess(boolean b) {
                Toast.makeText(AppApplication.mInstance, Lang.get("lang.usr.update.suc"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpgradeFailed(boolean b) {
            }

            @Override
            public void onUpgrading(boolean b) {
            }

            @Override
            public void onDownloadCompleted(boolean b) {
                Toast.makeText(AppApplication.mInstance, Lang.get("lang.usr.update.down"), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUpgradeNoVersion(boolean b) {
            }
        };

        // wifi下自动下载，下载完成再提示
        Beta.autoDownloadOnWifi = true;
        // 是否显示特征、升级信息
        Beta.canShowApkInfo = true;
        // 自定义渠道标
        BuglyStrategy strategy = new BuglyStrategy();
        // The channel reported to Bugly comes from the distribution setting.
        strategy.setAppChannel(Distribute.getDistribute());

        // 初始化SDK
        try {
            // An exception from init is swallowed and initbugly stays true, so Bugly is not
            // retried.
            Bugly.init(mInstance, appid, BuildConfig.DEBUG, strategy);
        } catch (Exception e) {
            return;
        }
    }
}
