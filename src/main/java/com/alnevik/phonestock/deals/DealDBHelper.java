/*
 * Stores DealInfo records as rows of one SQLite table and reads them back. One helper is shared
 * through getDealDBHelperInstance. Each public method calls openDatabase to get a writable handle,
 * runs its statement, then closes the handle, so every call reopens it. Rows are matched by oid
 * for update and delete, and selected by listSt for reads.
 */
package com.alnevik.phonestock.deals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnevik.phonestock.bean.DealInfo;

import java.util.ArrayList;

/**
 * 成交盈亏数据库操作类
 */
public class DealDBHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "stockdeal.db";// 数据库名
    /**
     * SQLiteOpenHelper compares this with the version stored in the database file to decide
     * whether onCreate or onUpgrade runs.
     */
    public static final int VERSION = 1;// 数据库版本
    public static final String DB_TABLENAME = "dealinfo_tb";// 数据库表名

    /**
     * One handle is shared by all methods. Every method closes it at the end, so openDatabase must
     * run first to reopen it.
     */
    private SQLiteDatabase db;
    // 创建数据库table
    private String CREATE_TB = "create table " + DB_TABLENAME
            + "( " + "dealid integer primary key autoincrement,"
            + "cid varchar(60)," + "oid varchar(60),"
            + "listSt varchar(60),"
            + "dealtime varchar(60) not null,"
            + "mg varchar(60)," + "ps varchar(60)," + "fnum varchar(60),"
            + "direction varchar(60)" + ")";

    public DealDBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);

    }

    /**
     * Runs only when the database file does not exist yet. dealid is filled by autoincrement, and
     * dealtime is declared not null, so every insert must supply a dealtime.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TB);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * The first call creates the instance with the Context it is given. Later calls return that
     * same instance and ignore their own context argument.
     */
    private static DealDBHelper dealDBHelperInstance = null;

    public static DealDBHelper getDealDBHelperInstance(Context context) {
        if (dealDBHelperInstance == null) {
            dealDBHelperInstance = new DealDBHelper(context);
        }
        return dealDBHelperInstance;
    }

    /**
     * Keeps the handle if it is still open. Otherwise it asks SQLiteOpenHelper for a writable one,
     * which triggers onCreate on first use.
     */
    private void openDatabase() {
        if (db == null || !db.isOpen()) {
            db = getWritableDatabase();
        }
    }

    // 修改
    public void updateItem(DealInfo dealitem) {
        // Rewrites listSt, mg, ps and fnum on every row whose oid matches; direction, dealtime and
        // cid are left as they are. If no row matches, nothing changes.
        openDatabase();
        //修改数据库中的内容
        db.execSQL("update " + DB_TABLENAME
                        + " set listSt=?, mg=?, ps=?, fnum=? where oid=?",
                new Object[]{dealitem.getlistSt(), dealitem.getMg(),dealitem.getPs(),dealitem.getFnum(),dealitem.getOid()});
        db.close();
    }

    // 加入方法
    public void addItem(DealInfo dealitem) {
        // Only seven columns are written, so cid is stored as NULL and dealid comes from
        // autoincrement.
        openDatabase();
        //将得到的dealitem添加到数据库中
        db.execSQL("insert into " + DB_TABLENAME
                        + "(oid,"+"direction,"+"dealtime,"+"listSt, mg, ps,fnum) values(?,?,?,?,?,?,?)",
                new Object[]{dealitem.getOid(),dealitem.getDirection(), dealitem.getDealtime(), dealitem.getlistSt(), dealitem.getMg(),
                        dealitem.getPs(), dealitem.getFnum()});
        db.close();
    }

    // 删除某条记录
    public void delete(DealInfo dealitem) {
        // Removes every row with this oid, which may be zero, one or several.
        openDatabase();
        //执行删除数据库中的数据的指令
        db.execSQL("delete from " + DB_TABLENAME + " where oid=?",
                new Object[]{dealitem.getOid()});
        db.close();
    }


    /**
     * Returns the rows whose listSt equals the argument, read by column name in the constructor's
     * order. The result is an empty list if none match. dealid is not copied, so each returned
     * object has dealid 0.
     */
    public ArrayList<DealInfo> find(String listSt, String check2, String check3, String check4) {
        openDatabase();
        Cursor cursor = db.rawQuery("select * from " + DB_TABLENAME
                + " where listSt=?", new String[]{listSt});
        ArrayList<DealInfo> list = new ArrayList<DealInfo>();
        DealInfo dealInfo;
        while (cursor.moveToNext()) {
            dealInfo = new DealInfo(
                    cursor.getString(cursor.getColumnIndex("listSt")),
                    cursor.getString(cursor.getColumnIndex("cid")),
                    cursor.getString(cursor.getColumnIndex("oid")),
                    cursor.getString(cursor.getColumnIndex("dealtime")),
                    cursor.getString(cursor.getColumnIndex("mg")),
                    cursor.getString(cursor.getColumnIndex("ps")),
                    cursor.getString(cursor.getColumnIndex("fnum")),
                    cursor.getString(cursor.getColumnIndex("direction"))

            );
            list.add(dealInfo);
        }
        // The cursor is released before the handle it reads from is closed.
        cursor.close();
        db.close();
        return list;// 返回含所查数据的list
    }

    // 清空表
    public void clearData() {
        openDatabase();
        // Empties the table but keeps it in place. Because the key is AUTOINCREMENT, later ids
        // keep counting past the highest one ever used.
        db.execSQL("delete from " + DB_TABLENAME);// 清空所有数据
        db.close();
    }
}
