/*
 * Checks a server for a newer app version on a background thread and posts the result to a
 * Handler. startCheck reads the installed version code. The runnable then downloads an XML file,
 * looks for a version element with a higher version_code, keeps that element's download links and
 * takes a change log for the device country, falling back to a "us" entry. It sends one message
 * code when a newer version exists and another when it does not. arg1 holds the parsed version
 * code, and obj a ResourceInfo2 with the change log, version name and download URL. Connection,
 * status or parse failures send a third code. startCheck must run before cancel, since both cancel
 * and the runnable use thread.
 */
package com.cydalin.vlogit.editor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.cydalin.vlogit.data.ResourceInfo2;
import com.cydalin.vlogit.http.HttpHelper;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.FormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpdateChecker {
    private Context context = null;
    private Thread thread = null;
    /**
     * Filled by startCheck; each version_code in the file is compared with it.
     */
    private int currentVersionCode = 0;
    private String marketUrl = null;
    /**
     * Set only by a version element newer than the installed one; a later newer element overwrites
     * both links.
     */
    private String directUrl = null;
    private String changeLog;
    private Handler handler = null;
    private Map<String, String> changeLogs = new HashMap<String, String>();
    
    /**
     * 构造函数
     * @param handler 用来传消息
     */
    public UpdateChecker(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }
    
    /**
     * 中断检测线程
     */
    public void cancel() {
        // The runnable checks the interrupt flag only before posting, so an interrupted check may
        // finish its download but sends nothing.
        thread.interrupt();
    }
    
    /**
     * 开始检测
     */
    public void startCheck() {
        currentVersionCode = DeviceUtils.getVersionCode(context);
        thread = new Thread(checkRunnable);
        thread.start();        
    }
    
    /**
     * 获取下载地址
     */
    public String getDownloadUrl() {
        if (isGooglePlayInstalled(context)) {   // use google_play
            // A blank or whitespace-only market link falls back to the direct link.
            if (marketUrl != null && !"".equals(marketUrl.trim())) {
                return marketUrl;
            } else {
                return directUrl;   // fail safe
            }
        } else {
            return directUrl;
        }
    }
    
    /**
     * 检查google_play是否安装了
     */
    private boolean isGooglePlayInstalled(Context context) {
        boolean isInstalled = false;
        
        try {
            // getApplicationInfo throws NameNotFoundException when the Play Store package is
            // absent, which leaves isInstalled false.
            context.getPackageManager().getApplicationInfo("com.android.vending", 0);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        return isInstalled;
    }
    
    /**
     * 线程运行任务
     */
    private Runnable checkRunnable = new Runnable() {
        
        @Override
        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            try {
                HttpHelper httpHelper = new HttpHelper();                
                conn = httpHelper.connect(getUpdateUrl(), "");
                // A null connection or any status other than 200 sends the failure code from the
                // else branch.
                if (conn != null && conn.getResponseCode() == 200) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setValidating(false);
                    XmlPullParser xmlParser = factory.newPullParser();                    
                    is = conn.getInputStream(); //获取服务器端的输入流
                    xmlParser.setInput(is, null);
                    // The lower-cased device country is compared case-sensitively with each
                    // country_code. Example: "DE" becomes "de".
                    final String country = context.getResources().getConfiguration().locale.getCountry().toLowerCase();
                    int eventType = xmlParser.getEventType();
                    boolean isNewVersionAvailable = false;

                    int newVersionCode = 0;
                    String newVersionName = null;
                    int match = 0;
                    changeLog = null;
                    
                    // 解析xml文件
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xmlParser.getName().equals("version")) {
                                //判断version_code是否大于当前的版本
                                String serverVersionCode = xmlParser.getAttributeValue(null, "version_code");
                                newVersionName = xmlParser.getAttributeValue(null, "version_name");
                                newVersionCode = FormatUtils.parseIntOrDefault(serverVersionCode);
                                // Example: installed 40, and the file lists 41 then 42; both are
                                // newer, so the links from 42 are the ones kept.
                                if (newVersionCode > currentVersionCode) {
                                    isNewVersionAvailable = true;
                                    
                                    // get url
                                    marketUrl = xmlParser.getAttributeValue(null, "url_market");
                                    directUrl = xmlParser.getAttributeValue(null, "url_direct");
                                }
                                
                            } else if (isNewVersionAvailable && xmlParser.getName().equals("change_log")) {
                                final String countryCode = xmlParser.getAttributeValue(null, "country_code");
                                if (countryCode.equals(country)) {
                                    match = 1;  // matched
                                } else if (countryCode.equalsIgnoreCase("us")) {
                                    match = 2;  // fallback, keep looking for a match
                                }
                            }
                        } else if (eventType == XmlPullParser.CDSECT) {
                            // An exact country match takes its CDATA text and stops parsing. The
                            // us fallback takes its text but resets match, so a later exact match
                            // can replace it. Example: on a German device with us listed before
                            // de, changeLog holds the us text and then the de text.
                            if (match == 1) {
                                changeLog = xmlParser.getText();
                                break;
                                
                            } else if (match == 2) {
                                match = 0;
                                changeLog = xmlParser.getText();
                            }
                        }
                        // nextToken, unlike next, reports CDATA sections as CDSECT events, which
                        // the branch above relies on.
                        eventType = xmlParser.nextToken();   // go next: token
                    }

                    //如果没有中断，则发送消息给handler
                    if (!thread.isInterrupted() && handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = (isNewVersionAvailable ? 4128 : 4129);
                        // arg1 is the last version_code parsed, even when it is not newer than the
                        // installed one.
                        msg.arg1 = newVersionCode;
                        ResourceInfo2 info = new ResourceInfo2();
                        info.setName(changeLog);
                        info.setId(newVersionName);
                        // Reads the links parsed above; when no newer version was found they keep
                        // whatever value they already had.
                        info.setUrl(getDownloadUrl());
                        msg.obj = info;
                        handler.sendMessage(msg);
                    }                    
                } else {
                    if(handler != null){
                        handler.sendEmptyMessage(4130);
                    }
                }
            }catch(Exception ex){
                // A failure after cancel sends nothing.
                if(!thread.isInterrupted() && handler != null){
                    handler.sendEmptyMessage(4130);
                }
            }finally{
                // The stream is closed before the connection is disconnected, and close errors are
                // ignored.
                if(is != null){
                    try{
                        is.close();
                    }catch(IOException ex){}
                }
                
                if(conn != null){
                    conn.disconnect();
                }
            }
        }
    };


    /**
     * get the update url
     */

    public static String getUpdateUrl() {
        final String BASE_URL = "https://download.example/powercam/";
        String apkName = "vlogit_update.xml";

        return BASE_URL + apkName;
    }
}
