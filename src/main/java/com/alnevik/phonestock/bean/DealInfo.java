/*
 * Holds one deal record as strings plus an integer id. DealDBHelper reads its getters to fill SQL
 * parameters and builds new instances from query rows.
 */
package com.alnevik.phonestock.bean;

/**
 * 成交数据封装类
 */
public class DealInfo {

    /**
     * The constructor never sets this, so it stays 0 unless setDealid is called.
     */
    private int dealid;
    /**
     * The string fields start as empty strings, but the constructor overwrites every one of them.
     * A null argument, such as a NULL column read from a cursor, is therefore stored as null.
     */
    private String listSt = "";
    private String cid = "";
    private String oid = "";
    private String dealtime = "";
    private String mg = "";
    private String ps = "";
    private String fnum = "";
    private String direction = "";

    /**
     * The argument order (listSt, cid, oid, dealtime, mg, ps, fnum, direction) differs from the
     * table's column order, so callers must pass values in exactly this order.
     */
    public DealInfo(String listSt, String cid, String oid, String dealtime, String mg, String ps, String fnum, String direction) {
        this.listSt = listSt;
        this.cid = cid;
        this.oid = oid;
        this.dealtime = dealtime;
        this.mg = mg;
        this.ps = ps;
        this.fnum = fnum;
        this.direction = direction;
    }

    public int getDealid() {
        return dealid;
    }

    public void setDealid(int dealid) {
        this.dealid = dealid;
    }

    /**
     * DealDBHelper calls this lowercase-l name, so renaming it means updating those calls too.
     */
    public String getlistSt() {
        return listSt;
    }

    public void setlistSt(String listSt) {
        this.listSt = listSt;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }


    public String getDealtime() {
        return dealtime;
    }

    public void setDealtime(String dealtime) {
        this.dealtime = dealtime;
    }

    public String getMg() {
        return mg;
    }

    public void setMg(String mg) {
        this.mg = mg;
    }

    public String getPs() {
        return ps;
    }

    public void setPs(String ps) {
        this.ps = ps;
    }

    public String getFnum() {
        return fnum;
    }

    public void setFnum(String fnum) {
        this.fnum = fnum;
    }


    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

}
