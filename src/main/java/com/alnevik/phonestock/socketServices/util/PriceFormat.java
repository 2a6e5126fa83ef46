/*
 * Formats prices as strings with a fixed number of decimals. Static methods look up a pattern in a
 * shared map keyed by market name or place count on every call, so clearing that map changes their
 * output for all callers. An instance instead builds its DecimalFormat once in the constructor
 * from pricePlaces and never reads the pattern map afterwards.
 */
package com.alnevik.phonestock.socketServices.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PriceFormat {
    /**
     * Decimal places per market name; the market-name constructor turns the count into a pattern,
     * e.g. "FEC" gives 5 and "#0.00000".
     */
    private static Map<String ,Integer> pricePlaces = new HashMap<String ,Integer>();
    static{
        pricePlaces.put("GC",1);
        pricePlaces.put("CL",2);
        pricePlaces.put("ASM",2);
        pricePlaces.put("CSM",2);
        pricePlaces.put("FEC",5);
        pricePlaces.put("SI",3);
        pricePlaces.put("HKS",3);
        pricePlaces.put("XAGUSD",4);
        pricePlaces.put("XAUUSD",2);
        pricePlaces.put("HKSONE",1);
        pricePlaces.put("HKSTHREE",3);
        pricePlaces.put("USDJPY",3);
    }

    /**
     * Keys are market names, the same names with "1" appended for one extra decimal ("GC" is
     * "#0.0", "GC1" is "#0.00"), place counts "1" to "6", and "default", the fallback for both
     * static methods.
     */
    private static Map<String,String> priceFormatStore=new HashMap<String, String>();
    static {
        priceFormatStore.put("GC","#0.0");
        priceFormatStore.put("CL","#0.00");
        priceFormatStore.put("ASM","#0.00");
        priceFormatStore.put("CSM","#0.00");
        priceFormatStore.put("FEC","#0.00000");
        priceFormatStore.put("SI","#0.000");
        priceFormatStore.put("HKS","#0.000");
        priceFormatStore.put("XAUUSD","#0.00");
        priceFormatStore.put("XAGUSD","#0.0000");
        priceFormatStore.put("HKSONE","#0.0");
        priceFormatStore.put("HKSTHREE","#0.000");
        priceFormatStore.put("USDJPY","#0.000");

        priceFormatStore.put("GC1","#0.00");
        priceFormatStore.put("CL1","#0.000");
        priceFormatStore.put("ASM1","#0.000");
        priceFormatStore.put("CSM1","#0.000");
        priceFormatStore.put("FEC1","#0.000000");
        priceFormatStore.put("SI1","#0.0000");
        priceFormatStore.put("HKS1","#0.0000");
        priceFormatStore.put("XAUUSD1","#0.000");
        priceFormatStore.put("XAGUSD1","#0.00000");
        priceFormatStore.put("HKSONE1","#0.00");
        priceFormatStore.put("HKSTHREE1","#0.0000");
        priceFormatStore.put("USDJPY1","#0.0000");

        priceFormatStore.put("1","#0.0");
        priceFormatStore.put("2","#0.00");
        priceFormatStore.put("3","#0.000");
        priceFormatStore.put("4","#0.0000");
        priceFormatStore.put("5","#0.00000");
        priceFormatStore.put("6","#0.000000");
        priceFormatStore.put("default","#0.00");
    }
    /**
     * Per-instance formatter, set by a constructor and used by both instance format methods.
     */
    DecimalFormat df=null;
    public PriceFormat(){
        if(df==null){
            // Two decimals with HALF_UP rounding; 3 formats as "3.00".
            df = new DecimalFormat("#0.00");
            df.setRoundingMode(RoundingMode.HALF_UP);
        }
    }
    /**
     * Source of the zeros appended to "#0."; its ten characters cap a pricePlaces count at 10.
     */
    private String zeros = "0000000000";
    public PriceFormat(String marketNum){
        if(df==null){
            // These two names get fixed patterns without setRoundingMode, so DecimalFormat's
            // default HALF_EVEN applies to them. Names in pricePlaces use HALF_UP, and any other
            // name falls back to two decimals.
            if("现货黄金".equals(marketNum)){
                df = new DecimalFormat("#0.00");
            }else if("现货白银".equals(marketNum)){
                df = new DecimalFormat("#0.0000");
            }else if(pricePlaces.containsKey(marketNum)){
                // substring(0, n) yields n zeros; for "SI", n is 3 and the pattern is "#0.000".
                df = new DecimalFormat("#0."+zeros.substring(0,pricePlaces.get(marketNum)));
                df.setRoundingMode(RoundingMode.HALF_UP);
            }else{
                df = new DecimalFormat("#0.00");
                df.setRoundingMode(RoundingMode.HALF_UP);
            }
        }
    }
    public void clearPriceFormat(){
        // Clears the static map used by both static format methods, all but "default", which they
        // then use for every key; instances keep their df.
        priceFormatStore.keySet().retainAll(Collections.singleton("default"));
    }
    public static String format(String maretName,double value){
        // An unknown or null market name finds no key and uses "default", two decimals.
        String patten=priceFormatStore.get(maretName);
        if(patten==null){
            patten=priceFormatStore.get("default");
        }
        DecimalFormat decimalFormat=new DecimalFormat(patten);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        // BigDecimal.valueOf goes through Double.toString, so HALF_UP rounds the shortest decimal
        // form: 1.005 with "#0.00" gives "1.01".
        BigDecimal bd=BigDecimal.valueOf(value);
        return decimalFormat.format(bd);
    }
    public static String format(double value,int places){
        // The place count becomes the key as text, so 4 gives "#0.0000"; 0, negatives and counts
        // above 6 have no key and use "default".
        String patten=priceFormatStore.get(""+places);
        if(patten==null){
            patten=priceFormatStore.get("default");
        }
        DecimalFormat decimalFormat=new DecimalFormat(patten);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        BigDecimal bd=BigDecimal.valueOf(value);
        return decimalFormat.format(bd);
    }

    /**
     * Formats with the instance pattern; if formatting throws, the exception is dropped and the
     * empty string is returned.
     */
    public String format(float value){
        String s = "";
        try{
            if(!"-1".equals(""+value) && !"null".equals(""+value)){
                s = df.format(value);
            }else{
                s ="-1";
            }
        }catch (Exception e){
        }
        return s;
    }
    /**
     * Same handling as the float overload, for double values.
     */
    public String format(double value) {
        String s = "";
        try{
            if(!"-1".equals(""+value)  && !"null".equals(""+value)){
                s = df.format(value);
            }else{
                s ="-1";
            }
        }catch (Exception e){
        }
        return s;
    }

    public static void main(String[] arg){
        // "CL" maps to 2 places, so this formatter uses "#0.00" with HALF_UP.
        PriceFormat pf = new PriceFormat("CL");
        float f = 2.345f;
        System.out.println(pf.format(f));
    }
}
