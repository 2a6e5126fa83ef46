/*
 * Shows a trading account summary: each onStart checks the network, queries the account on a
 * worker thread and shows a loading dialog, and the main-thread handler then fills the value views
 * from the returned map and closes the dialog. A second message, sent six seconds after the dialog
 * appears, closes the dialog if no result has done so. onStop closes it too, so each return to the
 * screen repeats the query and the dialog. Tapping the cur_rest_flow_iv view opens a TipDialog
 * that its confirm button cancels.
 */
package com.alnevik.phonestock.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.mydialog.TipDialog;
import com.alnevik.phonestock.socketServices.TradeQueryServices;
import com.alnevik.phonestock.utils.LogUtils;
import com.alnevik.phonestock.utils.NetworkUtil;
import com.alnevik.phonestock.utils.ToastFactory;

import java.text.DecimalFormat;
import java.util.Map;

public class AccountActivity extends BaseActivity {

    private TextView companyinfo_name_tv, money_type,huobidanwei, only_worth_value, cur_usful_value, cur_init_cash_value, cur_rest_flow_value, cur_keep_cash_value, cur_remain_t0_value;

    /**
     * Raw count text from key "f" of the last summary; it is parsed as a float and floored before
     * display.
     */
    private String tcount;

    private ImageView companyinfo_title_back;

    private DecimalFormat df1 = new DecimalFormat("#0");
    /**
     * Formats amounts with grouping and two decimals, e.g. 1234.5 becomes 1,234.50.
     */
    private DecimalFormat df = new DecimalFormat("#,##0.00");

    private TradeQueryServices ts;
    private TextView acountName;
    /**
     * Loading dialog shared by onStart, the handler and onStop; it is set to null whenever
     * dismissed so the next showRoundProcessDialog builds a new one.
     */
    public Dialog mDialog;

    /**
     * Built during construction on the main thread, so it uses that thread's looper and both
     * messages run on the UI thread even though 0x1001 is posted from the worker.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Result of initData: obj is the map returned by queryAccount, which may be null
                // or empty.
                case 0x1001:
                    try {
                        Map<String, String> sumPriceMap = (Map<String, String>) msg.obj;
                        if (sumPriceMap != null && sumPriceMap.size() > 0) {

                            tcount = sumPriceMap.get("f");
                            // Each amount key is parsed with Double.valueOf; a missing key or
                            // non-numeric text throws, the catch prints the trace, views set
                            // before that keep their new text, and the dialog stays open until the
                            // 0x1002 timeout. Values below -100, such as -150, show as "- -".
                            if (Double.valueOf(sumPriceMap.get("a")) < -100) {
                                only_worth_value.setText("- -");
                            } else {
                                only_worth_value.setText(df.format(Double.valueOf(sumPriceMap.get("a"))));
                            }
                            if (Double.valueOf(sumPriceMap.get("d")) < -100) {
                                cur_usful_value.setText("- -");
                            } else {
                                cur_usful_value.setText(df.format(Double.valueOf(sumPriceMap.get("d"))));
                            }
                            if (Double.valueOf(sumPriceMap.get("b")) < -100) {
                                cur_init_cash_value.setText("- -");
                            } else {
                                cur_init_cash_value.setText(df.format(Double.valueOf(sumPriceMap.get("b"))));
                            }
                            if (Double.valueOf(sumPriceMap.get("e")) < -100) {
                                cur_rest_flow_value.setText("- -");
                            } else {
                                cur_rest_flow_value.setText(df.format(Double.valueOf(sumPriceMap.get("e"))));
                            }
                            if (Double.valueOf(sumPriceMap.get("c")) < -100) {
                                cur_keep_cash_value.setText("- -");
                            } else {
                                cur_keep_cash_value.setText(df.format(Double.valueOf(sumPriceMap.get("c"))));
                            }
                            if (tcount != null && !tcount.equals("")) {
                                // Flooring turns "2.7" into 2 and "-3.5" into -4.
                                int t0Count = (int) Math.floor(Float.valueOf(tcount));
                                // -1 gets the fixed label 不限次数; neither later branch matches -1,
                                // so that label stays.
                                if (t0Count == -1) {
                                    cur_remain_t0_value.setText("不限次数");
                                }
                                if (t0Count < -100) {
                                    cur_remain_t0_value.setText("- -");
                                } else if (t0Count > -1 || (t0Count > -100 && t0Count < -1)) {
                                    cur_remain_t0_value.setText(String.valueOf(t0Count) + "次");
                                }
                            }
                            String currency = sumPriceMap.get("g");
                            if (currency != null) {
                                money_type.setText(moneytype(currency));
                                huobidanwei.setText(moneytype(currency));

                            } else {
                                money_type.setText("--");
                                huobidanwei.setText("--");

                            }
                        } else {
                            LogUtils.e("sumPriceMap is null ");
                        }
                        if (mDialog != null && mDialog.isShowing()) {
                            mDialog.dismiss();
                            mDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                // Timeout scheduled by initDialog; the null check makes it harmless when the
                // result or onStop already closed the dialog.
                case 0x1002:
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getAppInstance().addActivity(this);
        setContentView(R.layout.accountinfo);
        initView();
    }

    private void initView() {

        companyinfo_name_tv = (TextView) findViewById(R.id.companyinfo_name_tv);
        money_type = (TextView) findViewById(R.id.money_type);
        only_worth_value = (TextView) findViewById(R.id.only_worth_value);
        cur_usful_value = (TextView) findViewById(R.id.cur_usful_value);
        cur_init_cash_value = (TextView) findViewById(R.id.cur_init_cash_value);
        cur_rest_flow_value = (TextView) findViewById(R.id.cur_rest_flow_value);
        cur_keep_cash_value = (TextView) findViewById(R.id.cur_keep_cash_value);
        cur_remain_t0_value = (TextView) findViewById(R.id.cur_remain_t0_value);

        companyinfo_name_tv.setText("账户信息");
        companyinfo_title_back = (ImageView) findViewById(R.id.companyinfo_title_back);
        companyinfo_title_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                finish();
            }
        });
        huobidanwei = (TextView) findViewById(R.id.huobidanwei);

        findViewById(R.id.cur_rest_flow_iv).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final TipDialog tipDialog = new TipDialog(AccountActivity.this);
                tipDialog.setSure(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        tipDialog.cancel();
                    }
                });
                tipDialog.show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initData runs first, yet its result cannot be handled before the dialog shows: the
        // handler runs on this same main thread, which is busy until onStart returns.
        initData();
        initDialog();

    }

    private void initData() {
        // context is set in BaseActivity.onCreate, so this relies on super.onCreate having run.
        // With no network only a toast appears, and the dialog that initDialog still shows is
        // closed by the timeout.
        if (NetworkUtil.isAvailable(context)) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    ts = BackService.getTradeQueryServices();
                    // If no service is available nothing is posted, leaving the dialog to the
                    // timeout.
                    if (ts != null) {
                        Map<String, String> sumPriceMap = ts.queryAccount("querysummary@");
                        mHandler.obtainMessage(0x1001, sumPriceMap).sendToTarget();
                    } else {
                        LogUtils.e("ts is null");
                    }
                }
            }).start();
        } else
            ToastFactory.getToast(context, "网络不可用").show();
    }

    // 不同货币类型显示文字
    private String moneytype(String currency) {
        // Switching on a String needs a non-null value; the only caller checks for null first.
        // Known codes map to a display label, "HKD" and "ZUY" share one, the empty string becomes
        // "--", and any other code comes back unchanged, e.g. "EUR" stays "EUR".
        switch (currency) {
            case "USD":
                currency = "美元";
                break;
            case "CNH":
                currency = "人民币";
                break;
            case "CHF":
                currency = "瑞郎";
                break;
            case "HKD":
                currency = "港币";
                break;
            case "JPY":
                currency = "日元";
                break;
            case "ZUY":
                currency = "港币";
                break;
            case "CAD":
                currency = "加元";
                break;
            case "":
                currency = "--";
                break;
        }
        return currency;
    }

    private void initDialog() {
        showRoundProcessDialog(this, R.layout.loading_process_dialog_color);
        mDialog.setCanceledOnTouchOutside(true);
        mHandler.sendEmptyMessageDelayed(0x1002, 6000);
    }

    public void showRoundProcessDialog(Context mContext, int layout) {
        if (mDialog == null)
            mDialog = new AlertDialog.Builder(mContext).create();
        mDialog.show();
        // The layout is set after show because AlertDialog installs its own content when first
        // shown, which would replace a layout set earlier.
        mDialog.setContentView(layout);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The null lets the next onStart build a fresh dialog.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.getAppInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press finishes; auto-repeated events from holding the
        // key go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
