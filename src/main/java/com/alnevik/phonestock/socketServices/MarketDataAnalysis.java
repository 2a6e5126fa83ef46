/*
 * Parses the market server's packet stream through three stages held in state: the login reply,
 * then the contract list, then live quotes. Each call first joins the new text with any tail left
 * over from the previous call. A packet is ^^, then the payload length in decimal, then ~~ and the
 * payload, and it ends in @; incomplete packets wait in stringBuffer. The contract-list stage
 * builds ChildrenMarketServer entries under the MarketServer and in MarketLoginDataSource, and the
 * quote stage finds those children by contract number to pass them field maps.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.socketServices.interfaces.AbstrAnalysis;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 行情数据解析
 */
public class MarketDataAnalysis extends AbstrAnalysis {
    private static String regx = "\\[([^\\[\\]]*)\\]";
    private static Pattern pattern = Pattern.compile(regx);
    /**
     * The state only moves forward: 0 to 1 on a login reply containing status:1, and 1 to 2 on a
     * packet containing contractlist.
     */
    private int state = 0;//状态 0:等待登录结果，1：加载合约列表 2:接收行情数据
    /**
     * Carries the unfinished tail of the stream between calls; it is emptied at the start of each
     * call and refilled only when a packet is incomplete.
     */
    private StringBuffer stringBuffer = new StringBuffer();

    /**
     * 解析服务器数据包
     *
     * @param dataStr 收到的数据
     */
    @Override
    public void analysisData(String dataStr) throws InterruptedException {
        stringBuffer.append(dataStr);
        dataStr = stringBuffer.toString();
        stringBuffer.setLength(0);
        while (true) {
            int strLength = dataStr.length();//字符串长度
            // Counts ASCII characters as one byte and all others as two, matching the GBK byte
            // count that the header length refers to.
            int byteLength = length(dataStr);//字节长度
            int dzPostion = dataStr.indexOf("^^");//头部每个数据包开始标识
            if (dzPostion == 0) {
                //尾部不是@的包先缓存（尾部的空格和换行不算）
                if (dataStr.trim().endsWith("@")) {
                    int xhPostion = dataStr.indexOf("~~");//数据标识开始标识
                    // The digits between ^^ and ~~ give the payload length in bytes, header
                    // excluded; anything that is not a number here throws NumberFormatException
                    // out of the method.
                    int dataPackageByteLength = Integer.parseInt(dataStr.substring(2, xhPostion));//数据包标识后面的数据包长度,终端不包含头
                    int len = length(dataPackageByteLength + "");//数据包长度的字节长度
                    //数据就绪
                    if (byteLength - 4 - len >= dataPackageByteLength) {
                        try {
                            if (state == 2) {//行情数据
                                Server server = getServer();
                                // In the quote stage the whole joined text is used at once: every
                                // @-separated record is parsed and then the loop ends, so several
                                // packets in one read are all handled here.
                                String[] datas = dataStr.split("@");
                                for (String s : datas) {
                                    Matcher matcher = pattern.matcher(s);
                                    Map<String, String> map = new HashMap<String, String>();
                                    while (matcher.find()) {
                                        // Each [k=v] adds field k with value v, and the -1 limit
                                        // keeps an empty v; a bracket with no = names the contract
                                        // and is stored under key. For example, [A1][last=35]
                                        // gives {key=A1, last=35}.
                                        String[] temp = matcher.group(1).split("=", -1);
                                        if(temp.length == 1){
                                            map.put("key", temp[0]);
                                        }else{
                                            map.put(temp[0], temp[1]);
                                        }

                                    }
                                    //从孩子集合中取出
                                    Server child = server.getChildenServer(map.get("key")+"");
                                    // Falls back to the global registry, using the same
                                    // parentKey_number_1 key that the contract-list stage stores.
                                    if(child == null){
                                        //从行情单独存放中的
                                        String key = server.getAgreementKey() + "_" +map.get("key")  + "_" + 1;
                                        child = MarketLoginDataSource.get(key);
                                    }
                                    if (child != null && !map.isEmpty()) {
                                        //时间戳
                                        map.put("datetime", getDate());
                                        child.addData(map);
                                    }

                                }
                                break;
                            } else if (state == 0) {//登录结果
                                byte[] bytes = dataStr.getBytes("GBK");
                                if (dataPackageByteLength < 0 || dataPackageByteLength > bytes.length - 4 - len) {
                                    break;
                                }
                                byte[] contentBytes = new byte[dataPackageByteLength];
                                // Copies only the payload, skipping the 4 marker bytes and the
                                // length digits; for ^^5~~hello@ that is bytes 5 to 9, hello.
                                System.arraycopy(bytes, 4 + len, contentBytes, 0, dataPackageByteLength);
                                String content = new String(contentBytes, "GBK");
                                if (content.contains("status:1")) {
                                    state = 1;
                                }
                                // Bytes after this packet are decoded again and parsed on the next
                                // loop turn; in the example the remainder is the trailing @, which
                                // has no ^^ and is dropped on that turn.
                                int tempLen = bytes.length - (dataPackageByteLength + 4 + len);
                                if (tempLen > 0) {
                                    byte[] tempBytes = new byte[tempLen];
                                    System.arraycopy(bytes, dataPackageByteLength + 4 + len, tempBytes, 0,
                                            tempLen);
                                    dataStr = new String(tempBytes, "GBK");
                                } else {
                                    break;
                                }
                            } else if (state == 1) {//加载行情列表
                                byte[] bytes = dataStr.getBytes("GBK");
                                if (dataPackageByteLength < 0 || dataPackageByteLength > bytes.length - 4 - len) {
                                    break;
                                }
                                byte[] contentBytes = new byte[dataPackageByteLength];
                                System.arraycopy(bytes, 4 + len, contentBytes, 0,
                                        dataPackageByteLength);
                                String content = new String(contentBytes, "GBK");
                                // Packets without contractlist leave the state at 1 and are
                                // skipped.
                                if (content.contains("contractlist")) {
                                	state = 2;
                                    MarketServer server = (MarketServer) getServer();
                                    Matcher matcher = pattern.matcher(content);
                                    //服务名称
                                    String serviceName = "";
                                    while (matcher.find()) {
                                        // Entries are split on |. In the contractlist entry, the
                                        // third part gives the service name from its second piece
                                        // when it splits into exactly two pieces on -. Every other
                                        // entry is number|name|position, with an optional fourth
                                        // part stored as the date.
                                        String[] temp = matcher.group(1).split("\\|");
                                        if("contractlist".equals(temp[0])){
                                            //服务名称
                                            if(temp[2].split("-").length==2){
                                                serviceName = temp[2].split("-")[1];
                                            }
                                        }else{
                                            // Contracts the server already holds are left as they
                                            // are, so a repeated list does not replace existing
                                            // children.
                                            if(!server.containsServer(temp[0])){
                                                ChildrenMarketServer child = new ChildrenMarketServer();
                                                int postion = 999;
                                                try{
                                                    postion = Integer.parseInt(temp[2]);
                                                }catch (Exception e){}
                                                child.setPostion(postion);
                                                child.setServerType(server.getServerType());
                                                child.setType(server.getType());
                                                child.setAgreementNum(temp[0]);
                                                child.setAgreementName(temp[1]);
                                                // The child takes the parent's key both as its own
                                                // key and as its parent key.
                                                child.setAgreementKey(server.getAgreementKey());
                                                child.setParentAgreementNum(server.getAgreementNum());
                                                child.setParentAgreementKey(server.getAgreementKey());
                                                child.setServiceName(serviceName);
                                                server.setServiceName(serviceName);
                                                if(temp.length >3){
                                                    child.setAgreemenDate(temp[3]);
                                                }
                                                //存入同时设置父类服务器
                                                server.setChildenServer(temp[0],child);
                                                // Registered under parentKey_number_1, the key the
                                                // quote stage falls back to.
                                                String key = server.getAgreementKey() + "_" + child.getAgreementNum()  + "_" + 1;
                                                MarketLoginDataSource.put(key,child);
                                            }
                                        }
                                    }
                                    //设置服务器准备就绪
                                    server.setSocketState(true);
                                }
                                int tempLen = bytes.length - (dataPackageByteLength + 4 + len);
                                if (tempLen > 0) {
                                    byte[] tempBytes = new byte[tempLen];
                                    System.arraycopy(bytes, dataPackageByteLength + 4 + len, tempBytes, 0,
                                            tempLen);
                                    dataStr = new String(tempBytes, "GBK");
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        stringBuffer.append(dataStr);
                        break;
                    }

                } else {
                    stringBuffer.append(dataStr);
                    break;
                }
            } else {
                // Text before a ^^ marker is cut off; text with no marker at all is discarded,
                // since the buffer was already emptied.
                if (dzPostion > 0) {
                    //数据不标准处理
                    dataStr = dataStr.substring(dzPostion, strLength);
                } else {
                    break;
                }
            }
        }


    }


    //是否不是中文
    public boolean isLetter(char c) {
    	 // True for chars below 0x80: 'a' (97) gives 97/128=0, while a Chinese character gives a
    	 // nonzero quotient.
    	 int k = 0x80;
        return c / k == 0;
    }

    //得到字节长度,一个汉字两个字节
    public int length(String s) {
        if (s == null)
            return 0;
        char[] c = s.toCharArray();
        int len = 0;
        for (int i = 0; i < c.length; i++) {
            len++;
            if (!isLetter(c[i])) {
                len++;
            }
        }
        return len;
    }

    private String getDate() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Stamps quotes to the minute in yyyy-MM-dd HH:mm form, using DeviceService.getTimestamp
        // as the millisecond clock.
        return df.format(new Date(DeviceService.getTimestamp()));
    }
}
