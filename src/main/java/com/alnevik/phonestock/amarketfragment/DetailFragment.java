/*
 * Fills the six value fields of the detail panel from the shared MyApplication.tmpJsonobject
 * snapshot, pairing VALUE_IDS with KEYS by position. It refreshes when its view is created and
 * each time the fragment is shown again, so between those moments the panel keeps the values it
 * last read.
 */
package com.alnevik.phonestock.amarketfragment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;

import org.json.JSONObject;

/**
 * A股分时图右侧的详情：显示界面已取到的最新行情（MyApplication.tmpJsonobject）
 */
public class DetailFragment extends Fragment {

    // 今开 最高 最低 昨收 成交量 成交额
    private static final int[] VALUE_IDS = {R.id.detail_open_value, R.id.detail_high_value, R.id.detail_low_value,
            R.id.detail_preclose_value, R.id.detail_volume_value, R.id.detail_amount_value};
    /**
     * KEYS must match VALUE_IDS in length and order, because showDetail loops over KEYS.length and
     * uses the same index into VALUE_IDS.
     */
    private static final String[] KEYS = {"open", "high", "low", "pre_close", "volume", "amount"};

    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.amarket_fragment_detail, null);
        showDetail();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showDetail();
        }
    }

    private void showDetail() {
        JSONObject snapshot = MyApplication.tmpJsonobject;
        // With no snapshot yet, or with no view (a hidden change before onCreateView), the fields
        // are left as they are.
        if (snapshot == null || view == null) {
            return;
        }
        for (int i = 0; i < KEYS.length; i++) {
            // optString returns "" for a missing key, and that shows as "--"; for example, a
            // snapshot without "amount" shows "--" in the amount field.
            String value = snapshot.optString(KEYS[i]);
            ((TextView) view.findViewById(VALUE_IDS[i])).setText(value.equals("") ? "--" : value);
        }
    }
}
