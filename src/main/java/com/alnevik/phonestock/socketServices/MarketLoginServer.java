/*
 * Builds the login command for a market server by filling the placeholders in loginStr with the
 * user name, the hashed password and the login range.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.utils.MD5;

/**
 * 行情登录信息
 */
public class MarketLoginServer extends MarketLoginServerAbstract {
    private String marketloginName;//用户名

    @Override
    public String getLoginRange() {
        return loginRange;
    }

    @Override
    public void setLoginRange(String loginRange) {
        this.loginRange = loginRange;
    }

    private String loginRange;
    private String marketPwd;//密码

    private static String loginStr = "login@uName:loginName#uPwd:loginPwd##uRange:uLoginRange#@";

    @Override
    public String loginMsg() {
        MD5 md5 = new MD5();
        String msg = loginStr.replace("loginName", getMarketloginName());
        // The password is sent as the lower-case MD5 of the name followed by the password, so name
        // u1 and password p hash the text u1p. The name and login range must not be null, since
        // String.replace rejects a null replacement; a null password is hashed as the text null.
        msg = msg.replace("loginPwd", md5.getMD5Lower(getMarketloginName()+ getMarketPwd()));
        msg = msg.replace("uLoginRange", getLoginRange());
        return msg;
    }

    public String getMarketloginName() {
        return marketloginName;
    }

    public void setMarketloginName(String marketloginName) {
        this.marketloginName = marketloginName;
    }

    public String getMarketPwd() {
        return marketPwd;
    }

    public void setMarketPwd(String marketPwd) {
        this.marketPwd = marketPwd;
    }

}
