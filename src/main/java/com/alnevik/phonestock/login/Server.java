/*
 * A plain bean for one server-list entry: index, address, port, display name, test account and
 * password, login range, and speed-test and selection state. Each field has a getter and a setter
 * with no checks. delay starts as an empty string, and state and checkState start false, so a new
 * entry reads as untested and unselected until set.
 */
package com.alnevik.phonestock.login;

/**
 * 服务器列表中的一项（登录服务器地址、测试账号、测速结果）
 */
public class Server {

    private int index;
    private String ip;
    /**
     * This is 0 until setPort is called, and index behaves the same way.
     */
    private int port;
    private String name;
    private String testAccount;
    private String testAccountPwd;
    private String loginRange;
    /** 测速延时，未测为空串 */
    private String delay = "";
    /** 测速是否完成 */
    private boolean state;
    /** 是否选中 */
    private boolean checkState;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTestAccount() {
        return testAccount;
    }

    public void setTestAccount(String testAccount) {
        this.testAccount = testAccount;
    }

    public String getTestAccountPwd() {
        return testAccountPwd;
    }

    public void setTestAccountPwd(String testAccountPwd) {
        this.testAccountPwd = testAccountPwd;
    }

    public String getLoginRange() {
        return loginRange;
    }

    public void setLoginRange(String loginRange) {
        this.loginRange = loginRange;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public boolean isCheckState() {
        return checkState;
    }

    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
    }
}
