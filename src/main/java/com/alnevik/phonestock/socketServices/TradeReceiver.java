/*
 * Keeps one trade socket's input stream open on a pool thread and turns its bytes into order
 * updates. run() collects decoded text until whole frames are present, then hands them to
 * appendData(). appendData() queues "OrderInfo@" messages in the TradeDataSource that
 * TradeServices.newOrder and cancleOrder wait on, and passes every message to notice(). notice()
 * parses per-order entries, caches each order's fill count and status labels in a static map, and
 * shows a NoticeManager notice for each. A peer close or any exception calls back into
 * TradeServices to close the socket and reset the server.
 */
package com.alnevik.phonestock.socketServices;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TradeReceiver extends BaseThread implements Runnable {

    private Socket socket;

    private InputStream is;

    /**
     * Checked only before each blocking read, so setting it takes effect when the current read
     * returns; TradeServices.closeTradeService sets it before closing the socket.
     */
    private boolean close;

    private TradeServices tradeServices;

    /**
     * Queue shared with TradeServices: appendData() puts order replies here and
     * newOrder/cancleOrder take them, so it must be set before the thread starts.
     */
    private TradeDataSource tradeDataSource;

    private TradeDataSource tradeDataSource_cancleOrder;

    public void setTradeDataSource_cancleOrder(TradeDataSource tradeDataSource_cancleOrder) {
        this.tradeDataSource_cancleOrder = tradeDataSource_cancleOrder;
    }

    private SocketToast toast;


    /**
     * One Intent is reused for every filled-order broadcast; its action is set again just before
     * each send.
     */
    private Intent orderfilledintent = new Intent();
    /**
     * Resolved once when the class loads, so the application instance must already exist by the
     * first use of TradeReceiver.
     */
    private static Context context = MyApplication.getAppInstance().getApplicationContext();

    public TradeReceiver(Socket socket, SocketToast toast, InputStream is, TradeServices tradeServices) {
        this.socket = socket;
        this.toast = toast;
        this.is = is;
        this.tradeServices = tradeServices;
    }

    public void setTradeDataSource(TradeDataSource tradeDataSource) {
        this.tradeDataSource = tradeDataSource;
    }





    @Override
    public void run() {

        try
        {
            this.setThreadLevel(Thread.MAX_PRIORITY);

            int firstByte;
            // Text carries over between reads until the buffered frames are complete; it is
            // emptied only after a dispatch.
            StringBuffer stringBuffer = new StringBuffer();
            ByteArrayOutputStream unread = new ByteArrayOutputStream();
            BaseTradeDataAnalysis frames = new BaseTradeDataAnalysis();
            while(!isClose())
            {
                // A return of -1 means the peer closed the stream: the service is closed and
                // reset, and the thread ends.
                if((firstByte = is.read())==-1){
                    tradeServices.closeTradeService(true);
                    tradeServices.restTradeServer();
                    break;
                }
                // Bytes already buffered are read in one go after the blocking single-byte read;
                // when available() is 0, reading the empty array returns 0 and adds nothing.
                int len =is.available();

                unread.write(firstByte);
                byte more[] = new byte[len];
                unread.write(more, 0, is.read(more));
                stringBuffer.append(SocketHelper.decode(unread));

                String result = stringBuffer.toString();
                int end = 0;
                int next;
                // end moves to each position frameEnd returns while that value is positive, so it
                // stops at the last position frameEnd accepted in the buffered text.
                while ((next = frames.frameEnd(result, end)) > 0) {
                    end = next;
                }
                if (result.startsWith("^^", end)) {
                    continue;// 最后一个包还没收完，等下一次读取
                }


                // Three cases: text without the same-login marker is delivered and the buffer
                // cleared; the marker alone ends the thread after notifying DeviceService; the
                // marker mixed with data is stripped, the rest delivered, then the same
                // notification and exit follow.
                if (result!=null && result.indexOf("SameLogin@")<0)
                {
                    appendData(result);
                    stringBuffer.setLength(0);
                }else if(result.equals("^^10~~SameLogin@")){
                    DeviceService.isSameLogin();
                    break;
                }else if(result.indexOf("SameLogin@")>=0)
                {
                    result = result.replace("SameLogin@", "");
                    appendData(result);
                    stringBuffer.setLength(0);
                    DeviceService.isSameLogin();
                    break;
                }
            }
        }catch(IOException ex)
        {
            tradeServices.closeTradeService(true);
            tradeServices.restTradeServer();
        }catch (Exception e){
            tradeServices.closeTradeService(true);
            tradeServices.restTradeServer();
        }
    }

    private static Map<String,String> resultKey = new HashMap<String, String>();
    /**
     * Static, so it lives across receiver instances and reconnects; per order id it keeps three
     * entries: oid → fnum, oid+"st" → st, oid+"listSt" → listSt.
     */
    private static Map<String,String> dataFnum = new HashMap<String, String>();
    static {
        resultKey.put("filled","已成交");
        resultKey.put("submitted","已提交");
        resultKey.put("pendingsubmit","准备提交");
        resultKey.put("inactive","已被系统取消");
        resultKey.put("received","已接收");
        resultKey.put("cancelled","已取消");
        resultKey.put("presubmitted","已提交");
    }

    public void appendData(String result) throws InterruptedException {
        Log.e("tester_a","appendData=>"+result);

        // Only order-info messages reach the queue that newOrder/cancleOrder block on; every
        // message, queued or not, also goes through notice().
        if(result.indexOf("OrderInfo@")>=0){
            tradeDataSource.put(result);
        }

        notice(result);
    }

    /**
     * Parses the message into per-order maps under the key "reslut" and shows one notice per map;
     * a null list produces no notices.
     */
    public void notice(String reslut){


        TradeDataOrderAnalysis tradeDataOrderAnalysis = new TradeDataOrderAnalysis();
        Map<String,Object> reslutMap = tradeDataOrderAnalysis.executeParse(reslut);
        List<Map<String, Object>> listMap =(List<Map<String, Object>>)reslutMap.get("reslut");
        String content="";


        if(listMap!=null){

            for(Map<String,Object> map:listMap){
              String cid = ""+map.get("cid");
               String mapResult = (String) map.get("reslut");
                Log.e("tester_a", "@@@@@@@@@@@@@@   map:"+map.toString());

                if(map.containsKey("st")){
                    content="";

                    // Once an order's cached listSt is the filled label, later entries with "st"
                    // for it are skipped. Example: after oid 123 is cached as filled, another "st"
                    // update for 123 is ignored.
                    boolean flag = !"已成交".equals(dataFnum.get(map.get("oid")+"listSt"));
                    if(flag){
                        // Values are stored through string concatenation, so a missing field is
                        // cached as the text "null" rather than a null value.
                        dataFnum.put(""+map.get("oid"),""+map.get("fnum"));
                        dataFnum.put(map.get("oid")+"st",""+map.get("st"));
                        dataFnum.put(map.get("oid")+"listSt",""+map.get("listSt"));

                    }else continue;//如果 当前的是成交信息值存在，并且订单状态是已成交，则进行下一个map

                    // JSON-building errors are only printed, so the notice still goes out with
                    // whatever fields were added before the failure.
                    JSONObject jsonObject = new JSONObject();
                    try {

                        jsonObject.put("time", Utils.getTime());
                        jsonObject.put("oid", (String) map.get("oid"));
                        jsonObject.put("cid", (String) map.get("cid"));

                        if (map.containsKey("listSt")) {
                            jsonObject.put("listSt", (String) map.get("listSt"));
                        }
                        if(map.containsKey("st")) {
                            jsonObject.put("st", (String) map.get("st"));
                        }

                        if (map.containsKey("mg")) {
                            jsonObject.put("mg", (String) map.get("mg"));
                        }

                        if (map.containsKey("ps")) {
                            jsonObject.put("ps", (String) map.get("ps"));
                        }

                        if (map.containsKey("fnum")) {
                            jsonObject.put("fnum", (String) map.get("fnum"));
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // indexOf > 0 requires the status word to appear after the first character,
                    // and the first matching branch wins. Only the Filled branch also broadcasts
                    // "OrderFilledAction" before showing its notice.
                    if(mapResult.indexOf("Filled")>0){
                        content = "单号:" + map.get("oid") + "已成交！";

                        LogUtils.d(content);
                        orderfilledintent.setAction("OrderFilledAction");
                        context.sendBroadcast(orderfilledintent);
                        NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,true,jsonObject.toString(),true);

                    }else if(mapResult.indexOf("Submitted")>0){
                        content = "单号:" + map.get("oid")+"已提交！";
                        LogUtils.d(content);
                        NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,true,jsonObject.toString(),true);

                    }else if(mapResult.indexOf("PendingSubmit")>0){
                        content = "单号:" + map.get("oid")+"准备提交！";
                        LogUtils.d(content);
                        // PendingSubmit and Received pass false for both boolean flags, unlike the
                        // other statuses, which pass true for both.
                        NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,false,jsonObject.toString(),false);

                    }else if(mapResult.indexOf("Inactive")>0){
                        content = "单号:" + map.get("oid")+"已被系统取消！";
                        LogUtils.d(content);
                        NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,true,jsonObject.toString(),true);
                    }else if(mapResult.indexOf("Received")>0){
                        content = "单号:" + map.get("oid")+"，已接收！";
                        LogUtils.d(content);
                        NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,false,jsonObject.toString(),false);

                    }else if(mapResult.indexOf("Cancelled")>0){
                        content = "单号:" + map.get("oid")+"已取消！";
                        LogUtils.d(content);
                        NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,true,jsonObject.toString(),true);
                    }else if(mapResult.indexOf("Presubmitted")>0){
                        content = "单号:" + map.get("oid")+"已提交！";
                        LogUtils.d(content);
                        NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,true,jsonObject.toString(),true);

                    }

                }else{

                    // Entries without "st" get their fill count and status labels restored from
                    // the cache when this order id was seen before.
                    LogUtils.e("################   dataFnum"+dataFnum.toString());
                    JSONObject jsonObject = new JSONObject();
                    String oid = (String) map.get("oid");


                    if(dataFnum.containsKey(oid)){
                        map.put("fnum", dataFnum.get(oid));
                        map.put("st", dataFnum.get(oid + "st"));
                        map.put("listSt", dataFnum.get(oid + "listSt"));

                    }

                    try {
                        jsonObject.put("oid", (String) map.get("oid"));
                        jsonObject.put("cid", (String) map.get("cid"));
                        jsonObject.put("time", Utils.getTime());

                        if (map.containsKey("listSt")) {
                            jsonObject.put("listSt", (String) map.get("listSt"));
                            // The notice text is built only when listSt is present, from the order
                            // id followed by that label.
                            content = "单号:" + map.get("oid") + (String) map.get("listSt");
                        }
                        if (map.containsKey("st")) {
                            jsonObject.put("st", (String) map.get("st"));
                        }

                        if (map.containsKey("mg")) {
                            jsonObject.put("mg", (String) map.get("mg"));
                        }

                        if (map.containsKey("ps")) {
                            jsonObject.put("ps", (String) map.get("ps"));
                        }

                        if (map.containsKey("fnum")) {
                            jsonObject.put("fnum", (String) map.get("fnum"));
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    if (map.get("listSt") != null) {
                        // The first flag is true only for the filled, submitted, system-cancelled
                        // and cancelled labels; the last flag is false on every path in this
                        // branch.
                        if (((String) map.get("listSt")).equals("已成交")
                                || ((String) map.get("listSt")).equals("已提交")
                                || ((String) map.get("listSt")).equals("已被系统取消")
                                || ((String) map.get("listSt")).equals("已取消")
                                ) {
                            NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,true,jsonObject.toString(),false);
                        }else{
                            NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,false,jsonObject.toString(),false);
                        }

                    }else{

                        NoticeManager.show(context,mapResult,"交易信息"+cid,content,"订单交易信息",map,false,jsonObject.toString(),false);
                    }



                }
            }
        }

    }





    public boolean isClose() {
        return close;
    }

    public void setClose(boolean close) {
        this.close = close;
    }


}
