/*
 * Shows a tab strip for picking the chart period above the intraday chart, in one of two layouts
 * chosen from the MyApplication market flags. After construction, initView must run to inflate the
 * chosen layout, bind its tabs and register this view as their click listener. A click maps the
 * tab's view id to an index, and switchTab recolors the tabs and reports that index through the
 * onmClickLister callback. onClick then stores the same index in MyApplication.nowKfragment.
 * switchTab also sets the shared MyApplication.isDayKLine flag, which is true only while the daily
 * tab of either layout is selected.
 */
package com.alnevik.phonestock.kchartsfragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;

//分时图上面显示的切换周期的Tab栏


public class ChartsTabLinearLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Receives the selected index from callBackClick, so it must be set before any tab is
     * switched.
     */
    private onmClickLister mClickLister;


    // kcharts_tab 布局中的Tab
    private TextView minute;
    private TextView fiveMinuteK;
    private TextView fifteenMinuteK;
    private TextView thirtyMinuteK;
    private TextView sixtyMinuteK;
    private TextView dayK;


    // kcharts_tab_us 布局中的Tab（A股、AMS、港股使用）
    private boolean isUS = false;
    private TextView day_us;        //日K
    private TextView week_us;      //周K
    private TextView mouth_us;     //月K
    private TextView minute_us;

    private long time = 0;
    private Context context;

    /**
     * No constructor inflates anything, so the strip stays empty until initView is called.
     */
    public ChartsTabLinearLayout(Context context) {
        super(context);
        this.context = context;
        isUS = false;

    }

    public ChartsTabLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        isUS = false;
    }

    public ChartsTabLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        isUS = false;
    }

    /**
     * Set this before initView or any switchTab call, because each switch ends by calling this
     * listener.
     */
    public void setmOnclickLister(onmClickLister mClickLister) {
        this.mClickLister = mClickLister;
    }

    /**
     * Each call inflates a fresh layout and appends it with addView, so a second call adds another
     * tab row. Tab 0 starts orange in either layout, but no callback is made for this initial
     * state.
     */
    public void initView() {
        View kChartsTabView;
        if (MyApplication.isAmarket
                || MyApplication.isAMS
                || MyApplication.isHKmarket) {
            isUS = true;
            kChartsTabView = View.inflate(context, R.layout.kcharts_tab_us, null);
            minute_us = (TextView) kChartsTabView.findViewById(R.id.minute_k_tv_us);
            day_us = (TextView) kChartsTabView.findViewById(R.id.day_k_tv_us);
            week_us = (TextView) kChartsTabView.findViewById(R.id.week_k_tv_us);
            mouth_us = (TextView) kChartsTabView.findViewById(R.id.mouth_k_tv_us);

            minute_us.setOnClickListener(this);
            day_us.setOnClickListener(this);
            week_us.setOnClickListener(this);
            mouth_us.setOnClickListener(this);

            minute_us.setTextColor(context.getResources().getColor(R.color.orange));
        } else {
            isUS = false;
            kChartsTabView = View.inflate(context, R.layout.kcharts_tab, null);
            minute = (TextView) kChartsTabView.findViewById(R.id.minute_k_tv);
            fiveMinuteK = (TextView) kChartsTabView.findViewById(R.id.fiveday_k_tv);
            fifteenMinuteK = (TextView) kChartsTabView.findViewById(R.id.day_k_tv);
            thirtyMinuteK = (TextView) kChartsTabView.findViewById(R.id.week_k_tv);
            sixtyMinuteK = (TextView) kChartsTabView.findViewById(R.id.month_k_tv);
            dayK = (TextView) kChartsTabView.findViewById(R.id.Year_k_tv);

            minute.setOnClickListener(this);
            fiveMinuteK.setOnClickListener(this);
            fifteenMinuteK.setOnClickListener(this);
            thirtyMinuteK.setOnClickListener(this);
            sixtyMinuteK.setOnClickListener(this);
            dayK.setOnClickListener(this);

            minute.setTextColor(context.getResources().getColor(R.color.orange));
        }

        addView(kChartsTabView);
    }

    private void initButton() {

    }

    /**
     * Ids from both layouts share cases, so one index goes to switchTab. nowKfragment is assigned
     * after switchTab returns, and because switchTab catches its own exceptions, the index is
     * stored even when the listener is missing.
     */
    @Override
    public void onClick(View v) {

        // An index means different tabs in the two layouts. For example, index 1 is fiveMinuteK in
        // kcharts_tab but day_us in kcharts_tab_us, so nowKfragment alone does not identify the
        // period.
        switch (v.getId()) {
            case R.id.minute_k_tv:
            case R.id.minute_k_tv_us:
                switchTab(0);
                MyApplication.nowKfragment = 0;
                break;

            case R.id.fiveday_k_tv:
            case R.id.day_k_tv_us: //日K
                switchTab(1);
                MyApplication.nowKfragment = 1;
                break;

            case R.id.day_k_tv:
            case R.id.week_k_tv_us://周K
                switchTab(2);
                MyApplication.nowKfragment = 2;
                break;

            case R.id.week_k_tv:
            case R.id.mouth_k_tv_us://月K
                switchTab(3);
                MyApplication.nowKfragment = 3;
                break;

            // Only kcharts_tab has a fifth and sixth tab, so indices 4 and 5 never come from a
            // kcharts_tab_us click.
            case R.id.month_k_tv:
                switchTab(4);
                MyApplication.nowKfragment = 4;
                break;
            case R.id.Year_k_tv:
                switchTab(5);
                MyApplication.nowKfragment = 5;
                break;


        }
    }

    // 切换选中的Tab：选中项文字变为橙色，其余恢复白色，并回调点击位置
    public void switchTab(int which) {
        // The try covers the whole switch, so an exception from an unbound TextView or a null
        // listener stops the recoloring and the callback partway through without reaching the
        // caller.
        try {
            if (!isUS) {
                // Every tab is reset and isDayKLine cleared before one tab is highlighted. For an
                // index outside 0 to 5, all tabs stay white, no callback fires and the flag stays
                // false.
                minute.setTextColor(-1);
                fiveMinuteK.setTextColor(-1);
                fifteenMinuteK.setTextColor(-1);
                thirtyMinuteK.setTextColor(-1);
                sixtyMinuteK.setTextColor(-1);
                dayK.setTextColor(-1);
                MyApplication.isDayKLine = false;
                switch (which) {
                    case 0:
                        minute.setTextColor(context.getResources().getColor(R.color.orange));
                        callBackClick(0);
                        break;
                    case 1:
                        fiveMinuteK.setTextColor(context.getResources().getColor(R.color.orange));
                        callBackClick(1);

                        break;
                    case 2:
                        fifteenMinuteK.setTextColor(context.getResources().getColor(R.color.orange));
                        callBackClick(2);

                        break;
                    case 3:
                        thirtyMinuteK.setTextColor(context.getResources().getColor(R.color.orange));
                        callBackClick(3);

                        break;
                    case 4:
                        sixtyMinuteK.setTextColor(context.getResources().getColor(R.color.orange));
                        callBackClick(4);

                        break;
                    case 5:
                        dayK.setTextColor(context.getResources().getColor(R.color.orange));
                        // In this layout only index 5 marks the daily K line.
                        MyApplication.isDayKLine = true;
                        callBackClick(5);

                        break;
                }
            } else {
                minute_us.setTextColor(-1);
                day_us.setTextColor(-1);
                week_us.setTextColor(-1);
                mouth_us.setTextColor(-1);
                MyApplication.isDayKLine = false;
                // This layout has four tabs, so indices 4 and 5 only clear the highlight and the
                // flag, without calling back.
                switch (which) {
                    case 0:
                        minute_us.setTextColor(context.getResources().getColor(R.color.orange));
                        callBackClick(0);
                        break;
                    case 1:
                        day_us.setTextColor(context.getResources().getColor(R.color.orange));
                        // Here the daily tab is index 1. A click on day_k_tv_us calls
                        // switchTab(1), which sets isDayKLine and reports 1, while index 1 in the
                        // other layout leaves the flag false.
                        MyApplication.isDayKLine = true;
                        callBackClick(1);
                        break;
                    case 2:
                        week_us.setTextColor(context.getResources().getColor(R.color.orange));
                        callBackClick(2);
                        break;
                    case 3:
                        mouth_us.setTextColor(context.getResources().getColor(R.color.orange));
                        callBackClick(3);
                        break;
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Passes the index on unchanged. When no listener is set, the call fails here and switchTab's
     * catch absorbs the failure.
     */
    private void callBackClick(int which) {
        mClickLister.onClickedPositon(which);
    }

    /**
     * Gets the tab index: 0 to 5 for kcharts_tab and 0 to 3 for kcharts_tab_us, so the receiver
     * must know which layout initView chose.
     */
    public interface onmClickLister {
        void onClickedPositon(int position);
    }
}
