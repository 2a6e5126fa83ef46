/*
 * Two queues of field maps between a producer and a consumer, picked by a type code. Type 1 is a
 * SynchronousQueue, where each put waits until a take receives it. Type 2 is an unbounded
 * LinkedBlockingQueue, where put returns at once and take waits for an item. Any other type is
 * ignored by put and clear and makes take return null.
 */
package com.alnevik.phonestock.socketServices;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;

/**
 *行情数据源
 */
public class MarketDataSource{
    public String name;
    SynchronousQueue<Map> dataSource = new SynchronousQueue<Map>();
    //+sd
    BlockingQueue<Map> dataSource_sd = new LinkedBlockingQueue<Map>() ;

    public String getName() {
        return name;
    }


    public void setName(String name) {
        this.name = name;
    }





    public void put(Map e,int type) throws InterruptedException {
        if(1 == type){
            put(e);
        }else if (2 == type){//+sd
            dataSource_sd.put(e);
        }
    }

    public Map take(int type) throws InterruptedException{
        if(1 == type){
            return take();
        }else if (2 == type){//+sd
            return dataSource_sd.take();
        }
        return null;
    }

    public void clear(int type){
        if(1 == type){
            clear();
        }else if (2 == type){//+sd
            if(dataSource_sd!=null && ! dataSource_sd.isEmpty()){
                dataSource_sd.clear();
            }
        }
    }

    public void put(Map e) throws InterruptedException {
            dataSource.put(e);
    }

    public Map take() throws InterruptedException {
        return dataSource.take();
    }

    public void clear(){
        if(dataSource!=null && ! dataSource.isEmpty()){
            dataSource.clear();
        }

    }
    public int size(){
        // A SynchronousQueue holds no items, so this reports 0 for queue 1 even while a put is
        // waiting.
        return dataSource == null || dataSource.isEmpty() ?0:dataSource.size();
    }
}
