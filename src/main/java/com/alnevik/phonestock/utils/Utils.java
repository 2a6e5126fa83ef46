/*
 * Static helpers for an Android stock-quote client: an encrypted request token, package version
 * lookups, number, date and unit conversions, keyboard and screen helpers, and two network calls
 * that post the token held in BackService.backData and turn the JSON reply into a JSONObject or a
 * list of candle maps. In getHistoryDatas, strToDateLong turns each record's date and time into
 * "yyyy-MM-dd HH:mm". The minute checks read the hour and minute at the character positions of
 * that layout. The class keeps no state of its own; shared values come from BackService.backData
 * and MyApplication.loginType.
 */
package com.alnevik.phonestock.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Environment;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.AESCrypt;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 */
public class Utils {
    /**
     * Builds a JSON object holding the current epoch milliseconds as "time" and "a" as "type",
     * AES-encrypts its text with a fixed key, then URL-encodes the ciphertext so it can be placed
     * in a form body. Any failure is printed and the empty string is returned.
     */
    public static String makeToken() {
        String encryptToken = "";
        try {
            AESCrypt aes = new AESCrypt("AES_KEY_PLACEHOLDER");
            Map<String,Object> loginKey = new HashMap<String,Object>();
            loginKey.put("time",System.currentTimeMillis());
            loginKey.put("type", "a");
            JSONObject loginJson = new JSONObject(loginKey);
            String token = aes.encrypt(loginJson.toString());
            encryptToken = URLEncoder.encode(token);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return encryptToken;
    }

    /**
     * 返回当前程序版本名
     */
    public static String getVersionName(Context context) {
        // Stays empty when the package lookup fails, so callers get "" rather than an exception.
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    // 按指定小数位数格式化
    public static String formatFloat(int dInt, float f) {
        DecimalFormat df = null;
        // Only 1, 2 and 3 decimal places are handled; for any other dInt no pattern is chosen
        // before format is called. The "#0" part keeps one integer digit, so formatFloat(2, 0.5f)
        // gives "0.50" and formatFloat(2, 3.14159f) gives "3.14".
        switch(dInt) {
            case 1:
                //价格取一位小数
                df = new DecimalFormat("#0.0");
                break;
            case 2:
                //价格取两位小数
                df = new DecimalFormat("#0.00");
                break;
            case 3:
                //价格取三位小数
                df = new DecimalFormat("#0.000");
                break;
        }
        return df.format(f);
    }

    /**
     * 计算屏幕物理大小
     *
     * @param ctx  上下文
     * @return 屏幕物理尺寸大小
     */
    public static double getScreenPhysicalSize(Activity ctx) {
        DisplayMetrics dm = new DisplayMetrics();
        ctx.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 屏幕宽(像素，如：480px)
        double width = dm.widthPixels;
        // 屏幕高(像素，如：800px)
        double height = dm.heightPixels;

        // Diagonal in pixels by Pythagoras; for 480x800 this is sqrt(230400 + 640000), about
        // 932.95.
        double diagonalPixels = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));

        // 160 * density approximates pixels per inch, so the result is in inches: at density 1.5,
        // 932.95 / 240 is about 3.89.
        return diagonalPixels / (160 * dm.density);
    }

    /**关闭输入法**/
    public static void closeBoard(Context mcontext){
        InputMethodManager imm =
                (InputMethodManager)mcontext.getSystemService( Context.INPUT_METHOD_SERVICE );
        // 得到InputMethodManager的实例
        if (imm.isActive()) {
            // 如果开启
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
            // 关闭软键盘，开启方法相同，这个方法是切换开启与关闭状态的
        }
    }

    /**
     * 隐藏系统键盘
     * @param mcontext
     * @param v
     */
    public static void hideSystemKeyBoard(Context mcontext,View v){
        InputMethodManager imm = (InputMethodManager)mcontext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token tells the input method which window's keyboard to hide; flag 0
        // adds no conditions.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    public static long product6Random(){
        // Math.random() is in [0, 1), so after the +1 and truncation i runs from 1 to 100000000;
        // adding the epoch milliseconds makes results roughly time-ordered, though two calls can
        // still produce the same value.
        long i = (long)(1+Math.random()*(100000000));
        long j = System.currentTimeMillis();
        return i+j;
    }
    
    /**
     * Posts the stored token to the time service. Code 200 copies the day and session boundaries,
     * renaming the ASM/CSM/FEC suffixes to mixed case; 400 sets every key to ""; any other code
     * returns an empty object.
     */
    public static JSONObject getTodayYesterday(Context context) {
    	JSONObject jsonReturn = new JSONObject();
        try {
            // Concatenating with "" turns a missing token into the text "null" instead of
            // throwing.
            String result = GetPostUtil.sendPost("http://api.example/services/time", "token="+ URLEncoder.encode(BackService.backData.get("token")+""));
            JSONObject jsonObject = new JSONObject(result);
            int dataInt =  jsonObject.getInt("returnCode");
            switch(dataInt) {
                case 200:
                	// yesterday is read with getInt, so a non-numeric value throws JSONException
                	// here and the caller gets an empty object.
                	jsonReturn.put("yesterday", jsonObject.getInt("yesterday"));
                	jsonReturn.put("today", jsonObject.get("today"));
                	jsonReturn.put("startTime", jsonObject.get("startTime"));
                	jsonReturn.put("endTime", jsonObject.get("endTime"));
                	// ASM, CSM, FEC时间数据
                	jsonReturn.put("startTimeAsm", jsonObject.get("startTimeASM"));
                	jsonReturn.put("endTimeAsm", jsonObject.get("endTimeASM"));
                	jsonReturn.put("startTimeCsm", jsonObject.get("startTimeCSM"));
                	jsonReturn.put("endTimeCsm", jsonObject.get("endTimeCSM"));
                	jsonReturn.put("startTimeFec", jsonObject.get("startTimeFEC"));
                	jsonReturn.put("endTimeFec", jsonObject.get("endTimeFEC"));
                    break;
                case 400:
                	jsonReturn.put("yesterday", "");
                	jsonReturn.put("today", "");
                	jsonReturn.put("startTime", "");
                	jsonReturn.put("endTime", "");
                	// ASM, CSM, FEC时间数据
                	jsonReturn.put("startTimeAsm", "");
                	jsonReturn.put("endTimeAsm", "");
                	jsonReturn.put("startTimeCsm", "");
                	jsonReturn.put("endTimeCsm", "");
                	jsonReturn.put("startTimeFec", "");
                	jsonReturn.put("endTimeFec", "");
                    break;
            }
        } catch (HTTPPostTimeOutException e) {
               e.printStackTrace();
            // After the toast the method still returns normally, with an empty object because
            // nothing is added before the post completes.
            ToastFactory.getToast(context, "网络连接异常").show();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonReturn;
    }

    /**
     * 获取历史数据
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param LoginMsg 产品名字（如：LME_CU3M）
     * @param type 哪代时钟接口
     * @param isAsm 哪个地区（如：亚洲；）
     * @param dateType 0：历史一天，1：历史两天，2：历史走势图
     * @param page 页码
     * @throws HTTPPostTimeOutException 连接超时
     */
    public static List<Map<String,String>> getHistoryDatas(Context context,int startTime, int endTime,String LoginMsg,String type,String isAsm,int dateType,int page) throws HTTPPostTimeOutException {
        // Sends one history request and splits the reply into maps of datetime, open, close, high,
        // low and volume strings. Timeouts propagate; any other failure is logged and whatever
        // records were parsed so far are returned.
        JSONObject jsonObject = new JSONObject();
        List<Map<String,String>> allDataList = new ArrayList<Map<String, String>>();//规范数据的集合
        try {
            String result = "";
            // dateType 0 and 1 send identical Kline requests and 2 asks for timeSharing lines; any
            // other value leaves result empty, so an empty list comes back. Only the token is
            // URL-encoded; the other parameters go in as they are.
            switch (dateType) {
                case 0:
                    result = GetPostUtil.sendPost("http://api.example:8080/Services/historyThisDayMarket", "fun="+type+"&sdate="+startTime+"&loginType="+ MyApplication.loginType +"&edate="+endTime+"&type="+LoginMsg+"&token="+URLEncoder.encode(BackService.backData.get("token")+"")+"&key="+isAsm+"&linesType=Kline&page=" +page);
                    break;
                case 1:
                    result = GetPostUtil.sendPost("http://api.example:8080/Services/historyThisDayMarket", "fun="+type+"&sdate="+startTime+"&loginType="+ MyApplication.loginType +"&edate="+endTime+"&type="+LoginMsg+"&token="+URLEncoder.encode(BackService.backData.get("token")+"")+"&key="+isAsm+"&linesType=Kline&page=" +page);
                    break;
                case 2://分时图
                    result = GetPostUtil.sendPost("http://api.example:8080/Services/historyThisDayMarket", "fun="+type+"&sdate="+startTime+"&loginType="+ MyApplication.loginType +"&edate="+endTime+"&type="+LoginMsg+"&token="+URLEncoder.encode(BackService.backData.get("token")+"")+"&key="+isAsm+"&linesType=timeSharing&page=" +page);
                    break;
            }
            if (result != null && !"".equals(result)) {
                jsonObject = new JSONObject(result);
                int dataInt = jsonObject.getInt("returnCode");
                switch (dataInt) {
                    case 200:

                        // returnMsg holds records separated by "|", each with fields separated by
                        // single spaces: 0 is the yyyyMMdd date, 2 the time, 3 to 7 open, close,
                        // high, low and volume; field 1 is not read.
                        String[] dataMsgArray = jsonObject.getString("returnMsg").split("\\|");
                        for (int i = 0; i < dataMsgArray.length; i++) {
                            // A record with fewer than eight fields throws here, which the generic
                            // catch handles, leaving only the records before it in the list.
                            String[] everyDataArray = dataMsgArray[i].split(" ");
                            Map<String,String> eyerydataMap = new HashMap<String,String>();
                            eyerydataMap.put("datetime",strToDateLong(everyDataArray[0],everyDataArray[2]));
                            eyerydataMap.put("openingprice", everyDataArray[3]);
                            eyerydataMap.put("closingprice", everyDataArray[4]);
                            eyerydataMap.put("highprice", everyDataArray[5]);
                            eyerydataMap.put("lowprice", everyDataArray[6]);
                            eyerydataMap.put("volume", everyDataArray[7]);
                            allDataList.add(eyerydataMap);
                        }
                        break;
                }
            }
        } catch(HTTPPostTimeOutException e) {
            // Rethrown with the message "连接超时" so the caller can tell a network timeout from the
            // parse failures swallowed below.
            throw new HTTPPostTimeOutException("连接超时");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("getHistoryDatas=>",e.getMessage());
        }
        return allDataList;
    }

    /**
     * 把获取到的数据格式化（转换成格式为"yyyy-MM-dd HH:mm"的数据）
     * @param strDate 格式为 yyyyMMdd
     * @param strTime 格式为 hh:mm:ss
     */
    public static String strToDateLong(String strDate,String strTime){
        String result = "";
        try {
            // Keeps the first eight characters of the date and the first five of the time, so
            // "yyyyMMdd" and "HH:mm:ss" become "yyyy-MM-dd HH:mm" with seconds dropped; shorter or
            // null input is caught and "" is returned.
            result = strDate.substring(0,4)+"-"+strDate.substring(4,6)+"-"+strDate.substring(6,8)+" "+strTime.substring(0, 5);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 获取当前版本号
     */
    public static int getVersionCode(Context context) {
        // Returns -1 when the fixed package name is not installed; unlike getVersionName this does
        // not use context.getPackageName().
        int versionCode = -1;
        try {
            // ---get the package info---
            versionCode = context.getPackageManager().getPackageInfo("com.alnevik.phonestock", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * 检查SD卡是否可用
     * @return
     */
    public static boolean checkSDCard() {
	    // Only the exact MEDIA_MOUNTED state counts, so read-only media gives false.
	    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

    /**
     * 获取昨天的日期（yyyyMMdd）
     **/
    public static int getYesterdayDate() {
        Date date = new Date(); //当前时间
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // Calendar.add rolls month and year over, so the first day of a month yields the last day
        // of the previous one, in the device's default time zone.
        calendar.add(calendar.DATE, -1); //把日期往前减少一天.若想把日期向后推一天则将负数改为正数
        date = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        String dateString = formatter.format(date);
        // An eight-digit yyyyMMdd value fits easily in an int.
        return Integer.valueOf(dateString);
    }
    /**
     * 获取时间
     */
    public static String getTime(){
        Date date = new Date(); //当前时间
        // 24-hour clock in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        return formatter.format(date);
    }

    /**
     * 判断两个时间大小
     *一分钟
     */
    public static boolean isOneMinute(String firstTime,String secondeTime)
    {
        // Plain string equality, so both strings must match character for character, including any
        // seconds.
        return firstTime.equals(secondeTime);
    }

    /**
     * 五分钟
     * @param firstTime
     * @param secondeTime
     * @return
     */
    public static boolean isFiveMinute(String firstTime,String secondeTime)
    {
        // Reads the hour at characters 11-12 and the minute at 14-15. "10:03" and "10:07" in the
        // same hour give 4, which is under 5, so true; "10:58" and "11:01" give false because the
        // hours differ. The difference is not made absolute, so a second time earlier than the
        // first also passes.
        boolean flag = false;
        try
        {
            // Strings of length 11 or 12 pass this check but fail in substring; the catch turns
            // that, and a null secondeTime, into false.
            if(firstTime!=null&&firstTime.length()>=11){
                String firsth = firstTime.substring(11,13);
                String secondh = secondeTime.substring(11,13);
                if(firsth.equals(secondh))
                {
                    String first = firstTime.substring(14,16);
                    String second = secondeTime.substring(14,16);
                    if(Integer.valueOf(second)-Integer.valueOf(first)<5)
                    {
                        flag = true;
                    }
                }

            }

        }catch (Exception e){
            e.printStackTrace();
        }

        return flag;
    }

    /**
     * 15分钟
     * @param firstTime
     * @param secondeTime
     * @return
     */
    public static boolean isFifteenMinute(String firstTime,String secondeTime)
    {
        // Same test as isFiveMinute with a limit of 15, but with no null or length guard and no
        // catch, so short or null strings throw to the caller.
        boolean flag = false;
        String firsth = firstTime.substring(11,13);
        String secondh = secondeTime.substring(11,13);
        if(firsth.equals(secondh))
        {
            String first = firstTime.substring(14,16);
            String second = secondeTime.substring(14,16);
            if(Integer.valueOf(second)-Integer.valueOf(first)<15)
            {
                flag = true;
            }
        }
        return flag;
    }

    /**
     *30分钟
     * @param firstTime
     * @param secondeTime
     * @return
     */
    public static boolean isThirtyMinute(String firstTime,String secondeTime)
    {
        boolean flag = false;
        String firsth = firstTime.substring(11,13);
        String secondh = secondeTime.substring(11,13);
        if(firsth.equals(secondh))
        {
            String first = firstTime.substring(14,16);
            String second = secondeTime.substring(14,16);
            if(Integer.valueOf(second)-Integer.valueOf(first)<30)
            {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * 60分钟
     * @param firstTime
     * @param secondeTime
     * @return
     */
    public static boolean isSixtyMinute(String firstTime,String secondeTime)
    {
        boolean flag = false;
        String firsth = firstTime.substring(11,13);
        String secondh = secondeTime.substring(11,13);
        if(firsth.equals(secondh))
        {
            String first = firstTime.substring(14,16);
            String second = secondeTime.substring(14,16);
            // Two-digit minutes run from 0 to 59, so the difference is always under 60 and the
            // result reduces to whether the hours match.
            if(Integer.valueOf(second)-Integer.valueOf(first)<60)
            {
                flag = true;
            }
        }
        return flag;
    }
    public static int dip2px(Context context, float dipValue) {
        float m = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to nearest: 11dp at density 1.5 is
        // 16.5 + 0.5, giving 17px. Negative values truncate toward zero instead.
        return (int) (dipValue * m + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        float m = context.getResources().getDisplayMetrics().density;
        // Same rounding the other way: 17px at density 2 is 8.5 + 0.5, giving 9dp.
        return (int) (pxValue / m + 0.5f);
    }

    public static int getStringHeight(String str, int textSize) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(textSize);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float fTop = fm.top;
        float fBottom = fm.bottom;
        // bottom minus top spans the font's full vertical extent for textSize, so every string at
        // that size gets the same height.
        return (int) (fBottom - fTop);
    }

    /**
     *
     * maxValue, minValue 字符串长度比较
     * @return
     *
     */
    public static CompareResult compareMaxStringWidthCount(float maxValue, float minValue){
        // Compares the lengths of the float's decimal text, with ties going to minValue: 123.5f
        // ("123.5", 5 characters) beats 9.0f ("9.0", 3), giving a CompareResult of 123.5 and 5.
        String strMax = String.valueOf(maxValue);
        String strMin = String.valueOf(minValue);
        if(strMax.length() > strMin.length())return new CompareResult(maxValue, strMax.length());
        else return new CompareResult(minValue, strMin.length());
    }
    /**
     * 保留两位小数
     * @return
     */
    public static double formatMoney2(double money) {
        DecimalFormat df = new DecimalFormat("0.000");
        double result = 0;
        // Negative amounts return 0 rather than being rounded.
        if(money < 0){
            return 0;
        }
        result = roundMoney(Math.abs(money), 2);
        // The value already has at most two decimals, so the three-place pattern only reformats it
        // before parsing back to double.
        return Double.parseDouble(df.format(result));
    }
    public static double roundMoney(double money, int newScale) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored just below that,
        // rounds half-up to 2.67, while 2.5 is exact.
        return new BigDecimal(money).setScale(newScale,
                BigDecimal.ROUND_HALF_UP).doubleValue();
    }
    /**
     * 设置座标
     *
     * @param view
     * @param x
     * @param y
     */
    public static void setLayout(View view, int x, int y) {
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        // Copies the current width and height into margin params, with left/top at x,y and
        // right/bottom at x+width and y+height; for MATCH_PARENT (-1) or WRAP_CONTENT (-2) the
        // right margin becomes x-1 or x-2.
        margin.setMargins(x, y, x + margin.width, y + margin.height);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                margin);
        // The params are RelativeLayout ones, so the margins apply as intended only when the
        // view's parent is a RelativeLayout.
        view.setLayoutParams(layoutParams);
    }
}
