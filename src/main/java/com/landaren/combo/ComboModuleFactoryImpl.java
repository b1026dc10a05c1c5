/*
 * Supplies four lookup tables that map short module keys to fully qualified class names, as
 * strings only, so no listed class is loaded or referenced here. Each method builds and returns a
 * fresh HashMap on every call, so a caller may change the result without affecting later calls.
 * The module and dispatcher tables share keys: a dispatcher entry is the module class name plus
 * "$Dispatcher". The extern tables follow the same pattern for the "apm" key. The raw HashMap
 * return types come from the interface; every key and value is a String.
 */
package com.landaren.combo;

import com.landaren.combo.base.IComboModuleFactory;

import java.util.HashMap;

public class ComboModuleFactoryImpl implements IComboModuleFactory {
    @Override
    public HashMap loadComboModules() {
        // Holds 19 entries, one per key. Each key appears once, so no HashMap.put call here
        // overwrites an earlier one.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("ui", "com.landaren.combo.plugin.ui.ReplaceableUIModule");
        hashMap.put("all", "com.torvinor.framework.DispatchModule");
        hashMap.put("launch", "com.torvinor.framework.LaunchModule");
        hashMap.put("ad", "com.landaren.combo.ad.AnalyticsReporter");
        hashMap.put("passport-os", "com.torvinor.module.passport.platform.os.PassportPlatformOSModule");
        hashMap.put("user_agreement", "com.torvinor.module.ua.UAModule");
        hashMap.put("hoyolink", "com.torvinor.module.hoyolink.HoYoLinkModule");
        hashMap.put("report", "com.torvinor.framework.module.report.ReportModule");
        hashMap.put("module-abtest", "com.torvinor.module.abtest.ABTestModule");
        hashMap.put("h5log", "com.torvinor.framework.module.log.LogModule");
        hashMap.put("attribution", "com.landaren.combo.attribution.AttributionModule");
        hashMap.put("push", "com.torvinor.module.push.impl.FirebaseCloudMessagingPush");
        hashMap.put("login", "com.landaren.combo.account.os.AccountModule");
        hashMap.put("font-server", "com.torvinor.support.localhttp.FontServerModule");
        hashMap.put("share", "com.torvinor.module.share.sora.ShareModule");
        hashMap.put("notice", "com.torvinor.module.notice.NoticeModule");
        hashMap.put("web", "com.landaRen.sdk.WebViewModule");
        hashMap.put("download", "com.torvinor.module.download.DownloadModule");
        hashMap.put("info", "com.torvinor.framework.module.info.InfoModule");
        return hashMap;
    }

    @Override
    public HashMap loadDispatchers() {
        // Uses the same keys as loadComboModules except "passport-os", giving 18 entries. Looking
        // up "passport-os" here returns null.
        HashMap<String, String> hashMap = new HashMap<>();
        // The "$" form is the JVM binary name of a nested class, which is the form Class.forName
        // accepts, unlike the dotted source name.
        hashMap.put("ui", "com.landaren.combo.plugin.ui.ReplaceableUIModule$Dispatcher");
        hashMap.put("all", "com.torvinor.framework.DispatchModule$Dispatcher");
        hashMap.put("launch", "com.torvinor.framework.LaunchModule$Dispatcher");
        hashMap.put("ad", "com.landaren.combo.ad.AnalyticsReporter$Dispatcher");
        hashMap.put("user_agreement", "com.torvinor.module.ua.UAModule$Dispatcher");
        hashMap.put("hoyolink", "com.torvinor.module.hoyolink.HoYoLinkModule$Dispatcher");
        hashMap.put("report", "com.torvinor.framework.module.report.ReportModule$Dispatcher");
        hashMap.put("module-abtest", "com.torvinor.module.abtest.ABTestModule$Dispatcher");
        hashMap.put("h5log", "com.torvinor.framework.module.log.LogModule$Dispatcher");
        hashMap.put("attribution", "com.landaren.combo.attribution.AttributionModule$Dispatcher");
        hashMap.put("push", "com.torvinor.module.push.impl.FirebaseCloudMessagingPush$Dispatcher");
        hashMap.put("login", "com.landaren.combo.account.os.AccountModule$Dispatcher");
        hashMap.put("font-server", "com.torvinor.support.localhttp.FontServerModule$Dispatcher");
        hashMap.put("share", "com.torvinor.module.share.sora.ShareModule$Dispatcher");
        hashMap.put("notice", "com.torvinor.module.notice.NoticeModule$Dispatcher");
        hashMap.put("web", "com.landaRen.sdk.WebViewModule$Dispatcher");
        hashMap.put("download", "com.torvinor.module.download.DownloadModule$Dispatcher");
        hashMap.put("info", "com.torvinor.framework.module.info.InfoModule$Dispatcher");
        return hashMap;
    }

    @Override
    public HashMap loadExternDispatchers() {
        // Only "apm" has an extern dispatcher. Its class name does not follow the "$Dispatcher"
        // nested-class pattern.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("apm", "com.landaren.combo.module.apm.ApmComboDispatcher");
        return hashMap;
    }

    @Override
    public HashMap loadExternModules() {
        // Of these three keys, only "apm" also appears in loadExternDispatchers. "apm-gamelog" and
        // "apm-crash" have no dispatcher entry.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("apm", "com.landaren.combo.module.apm.AstrolabeModule");
        hashMap.put("apm-gamelog", "com.landaren.combo.apm.gamelog.APMGameLogModule");
        hashMap.put("apm-crash", "com.landaren.combo.apm.crash.APMCrashPluginModule");
        return hashMap;
    }
}
