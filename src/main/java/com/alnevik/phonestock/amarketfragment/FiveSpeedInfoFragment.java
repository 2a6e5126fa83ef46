/*
 * Shows a five-level quote book, five sell and five buy levels, each with a price and a volume. It
 * uses twenty TextViews bound once in initView. onCreateView sets the rounding modes and fills the
 * book from MyApplication.tmpJsonobject when that snapshot exists. setRealData is public and can
 * later be called with fresh JSON and the previous close. It colours each price against that close
 * and formats volumes through formatVolume, whose 万 scaling depends on MyApplication.isAmarket.
 */
package com.alnevik.phonestock.amarketfragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;

import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A股行情五档数据
 */

public class FiveSpeedInfoFragment extends Fragment{

    // 卖1档
    TextView sale1_price;
    // 卖1手
    TextView sale1_volume;
    // 卖2档
    TextView sale2_price;
    // 卖2手
    TextView sale2_volume;
    // 卖3档
    TextView sale3_price;
    // 卖3手
    TextView sale3_volume;
    // 卖4档
    TextView sale4_price;
    // 卖4手
    TextView sale4_volume;
    // 卖5档
    TextView sale5_price;
    // 卖5手
    TextView sale5_volume;

    // 买1档
    TextView buy1_price;
    // 买1手
    TextView buy1_volume;
    // 买2档
    TextView buy2_price;
    // 买2手
    TextView buy2_volume;
    // 买3档
    TextView buy3_price;
    // 买3手
    TextView buy3_volume;
    // 买4档
    TextView buy4_price;
    // 买4手
    TextView buy4_volume;
    // 买5档
    TextView buy5_price;
    // 买5手
    TextView buy5_volume;

    /**
     * wanVolumeFormat and priceFormat share the two-decimal pattern but differ in rounding.
     * priceFormat rounds prices half-up, so 10.125 gives "10.13". wanVolumeFormat truncates
     * volumes scaled to 万.
     */
    DecimalFormat wanVolumeFormat = new DecimalFormat("#0.00");// 格式化
    DecimalFormat priceFormat = new DecimalFormat("#0.00");// 格式化
    /**
     * Whole-number pattern for volumes that are not scaled to 万; with DOWN rounding, 9999.9 shows
     * "9999".
     */
    DecimalFormat volumeFormat = new DecimalFormat("#0");// 格式化


    /**
     * Inflates the layout, binds the labels, sets the rounding modes and then does one fill if a
     * snapshot is waiting in the application.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the layout's own root parameters are not applied against
        // the container.
        View view = inflater.inflate(R.layout.amarket_fragment_fivespeed, null);

        // initView must come before any setRealData call, because setRealData writes straight into
        // these fields.
        initView(view);
        // The modes are set before the first fill, so it rounds prices half-up and truncates
        // volumes as later calls to setRealData do.
        priceFormat.setRoundingMode(RoundingMode.HALF_UP); // 四舍五入
        volumeFormat.setRoundingMode(RoundingMode.DOWN);// 向下取值
        wanVolumeFormat.setRoundingMode(RoundingMode.DOWN);// 向下取值
        // tmpJsonobject is a static snapshot held by MyApplication. When it is null, the labels
        // keep their layout defaults until someone calls setRealData.
        if (MyApplication.tmpJsonobject != null) {

            try {
                // 昨收价格
                float preClosePrice = Float.valueOf("" + MyApplication.tmpJsonobject.get("pre_close"));

                // pre_close is read through "" concatenation, so the number 10.5 and the string
                // "10.5" both yield 10.5f, the reference for every colour choice.
                setRealData(MyApplication.tmpJsonobject, preClosePrice);

            } catch (JSONException e) {
                // A missing pre_close key throws here, and the initial fill is skipped entirely.
                e.printStackTrace();
            }

        }
        return view;
    }

    /**
     * 初始化五档的一些控件
     * @param view
     */
    private void initView(View view){

        // Ask rows: the a1 to a5 JSON fields feed sale1 to sale5 in setRealData.
        sale1_price = (TextView) view.findViewById(R.id.sale1_price);
        sale2_price = (TextView) view.findViewById(R.id.sale2_price);
        sale3_price = (TextView) view.findViewById(R.id.sale3_price);
        sale4_price = (TextView) view.findViewById(R.id.sale4_price);
        sale5_price = (TextView) view.findViewById(R.id.sale5_price);

        sale1_volume = (TextView) view.findViewById(R.id.sale1_volume);
        sale2_volume = (TextView) view.findViewById(R.id.sale2_volume);
        sale3_volume = (TextView) view.findViewById(R.id.sale3_volume);
        sale4_volume = (TextView) view.findViewById(R.id.sale4_volume);
        sale5_volume = (TextView) view.findViewById(R.id.sale5_volume);


        // Bid rows: the b1 to b5 JSON fields feed buy1 to buy5.
        buy1_price = (TextView) view.findViewById(R.id.buy1_price);
        buy2_price = (TextView) view.findViewById(R.id.buy2_price);
        buy3_price = (TextView) view.findViewById(R.id.buy3_price);
        buy4_price = (TextView) view.findViewById(R.id.buy4_price);
        buy5_price = (TextView) view.findViewById(R.id.buy5_price);

        buy1_volume = (TextView) view.findViewById(R.id.buy1_volume);
        buy2_volume = (TextView) view.findViewById(R.id.buy2_volume);
        buy3_volume = (TextView) view.findViewById(R.id.buy3_volume);
        buy4_volume = (TextView) view.findViewById(R.id.buy4_volume);
        buy5_volume = (TextView) view.findViewById(R.id.buy5_volume);

    }

    /**
     * Updates the labels in a fixed order: a prices, a volumes, b prices, b volumes.
     * jsonObject.get throws on a missing key, so every label after the first absent field keeps
     * its old text, while those before it are already updated.
     */
    public void setRealData(JSONObject jsonObject, float preClosePrice) {
        try {
            // Only an empty-string value skips a level, leaving its label unchanged; numeric
            // values never equal "" and always pass.
            if (!jsonObject.get("a1_p").equals("")) {
                sale1_price.setText(priceFormat.format(Float.valueOf(jsonObject
                        .getString("a1_p"))));
                // Colour is picked by exact float comparison with preClosePrice. For example, a1_p
                // "10.5" against a close of 10.5 takes the equal colour and shows "10.50"; 10.6
                // takes the higher colour.
                if (Float.valueOf(jsonObject.getString("a1_p")) > preClosePrice) {
                    sale1_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("a1_p")) == preClosePrice) {
                    sale1_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    sale1_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            // Same format-and-colour rule for the second through fifth ask levels.
            if (!jsonObject.get("a2_p").equals("")) {
                sale2_price.setText(priceFormat.format(Float.valueOf(jsonObject
                        .getString("a2_p"))));
                if (Float.valueOf(jsonObject.getString("a2_p")) > preClosePrice) {
                    sale2_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("a2_p")) == preClosePrice) {
                    sale2_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    sale2_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            if (!jsonObject.get("a3_p").equals("")) {
                sale3_price.setText(priceFormat.format(Float.valueOf(jsonObject
                        .getString("a3_p"))));
                if (Float.valueOf(jsonObject.getString("a3_p")) > preClosePrice) {
                    sale3_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("a3_p")) == preClosePrice) {
                    sale3_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    sale3_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            if (!jsonObject.get("a4_p").equals("")) {
                sale4_price.setText(priceFormat.format(Float.valueOf(jsonObject
                        .getString("a4_p"))));
                if (Float.valueOf(jsonObject.getString("a4_p")) > preClosePrice) {
                    sale4_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("a4_p")) == preClosePrice) {
                    sale4_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    sale4_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            if (!jsonObject.get("a5_p").equals("")) {
                sale5_price.setText(priceFormat.format(Float.valueOf(jsonObject
                        .getString("a5_p"))));
                if (Float.valueOf(jsonObject.getString("a5_p")) > preClosePrice) {
                    sale5_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("a5_p")) == preClosePrice) {
                    sale5_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    sale5_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            // Volumes get no colour; each one goes through formatVolume, which may scale it to 万.
            if (!jsonObject.get("a1_v").equals("")) {
                sale1_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("a1_v"))));
            }
            if (!jsonObject.get("a2_v").equals("")) {
                sale2_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("a2_v"))));
            }
            if (!jsonObject.get("a3_v").equals("")) {
                sale3_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("a3_v"))));
            }
            if (!jsonObject.get("a4_v").equals("")) {
                sale4_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("a4_v"))));
            }
            if (!jsonObject.get("a5_v").equals("")) {
                sale5_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("a5_v"))));
            }
            // Bid prices use the same half-up format and the same three-way colour comparison with
            // the previous close as the ask side.
            if (!jsonObject.get("b1_p").equals("")) {
                buy1_price.setText(priceFormat.format(Float.valueOf(jsonObject.getString("b1_p"))));
                if (Float.valueOf(jsonObject.getString("b1_p")) > preClosePrice) {
                    buy1_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("b1_p")) == preClosePrice) {
                    buy1_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    buy1_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            if (!jsonObject.get("b2_p").equals("")) {
                buy2_price.setText(priceFormat.format(Float.valueOf(jsonObject.getString("b2_p"))));
                if (Float.valueOf(jsonObject.getString("b2_p")) > preClosePrice) {
                    buy2_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("b2_p")) == preClosePrice) {
                    buy2_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    buy2_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            if (!jsonObject.get("b3_p").equals("")) {
                buy3_price.setText(priceFormat.format(Float.valueOf(jsonObject.getString("b3_p"))));
                if (Float.valueOf(jsonObject.getString("b3_p")) > preClosePrice) {
                    buy3_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("b3_p")) == preClosePrice) {
                    buy3_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    buy3_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            if (!jsonObject.get("b4_p").equals("")) {
                buy4_price.setText(priceFormat.format(Float.valueOf(jsonObject.getString("b4_p"))));
                if (Float.valueOf(jsonObject.getString("b4_p")) > preClosePrice) {
                    buy4_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("b4_p")) == preClosePrice) {
                    buy4_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    buy4_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            if (!jsonObject.get("b5_p").equals("")) {
                buy5_price.setText(priceFormat.format(Float.valueOf(jsonObject.getString("b5_p"))));
                if (Float.valueOf(jsonObject.getString("b5_p")) > preClosePrice) {
                    buy5_price.setTextColor(Color.parseColor("#FF0000"));
                } else if (Float.valueOf(jsonObject.getString("b5_p")) == preClosePrice) {
                    buy5_price.setTextColor(Color.parseColor("#808080"));
                } else {
                    buy5_price.setTextColor(Color.parseColor("#66F08C"));
                }
            }
            // Bid volumes are formatted exactly like ask volumes.
            if (!jsonObject.get("b1_v").equals("")) {
                buy1_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("b1_v"))));
            }
            if (!jsonObject.get("b2_v").equals("")) {
                buy2_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("b2_v"))));
            }
            if (!jsonObject.get("b3_v").equals("")) {
                buy3_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("b3_v"))));
            }
            if (!jsonObject.get("b4_v").equals("")) {
                buy4_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("b4_v"))));
            }
            if (!jsonObject.get("b5_v").equals("")) {
                buy5_volume.setText(formatVolume(Float.valueOf(jsonObject.getString("b5_v"))));
            }
        } catch (JSONException e) {
            // On a missing key the method just returns, keeping whatever was already written in
            // this call.
            return;
        }
    }

    // 格式化成手
    private String formatVolume(float inputVolume) {
        // Scales a volume to 万 only when MyApplication.isAmarket is true and the volume is at
        // least 10000; otherwise it prints a truncated whole number.
        String returnVolume;
        if (MyApplication.isAmarket&&inputVolume >= 10000) {
            // Example: 123456 gives 12.3456, which truncates to "12.34" and displays as "12.34万".
            String volume = wanVolumeFormat.format(inputVolume / 10000d);
            returnVolume = volume + "万";
        } else {
            // This branch also handles large volumes when isAmarket is false, so 123456 then shows
            // as "123456".
            returnVolume = volumeFormat.format(inputVolume);
        }
        return returnVolume;
    }
}
