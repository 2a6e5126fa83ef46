/*
 * A portrait stock screen that reuses all of the landscape screen's setup, then sets
 * MyApplication.isCompanyInfoActivity to true and makes both the title back button and the Back
 * key close the screen. onDestroy saves the flag before super.onDestroy and writes it back
 * afterwards, so any change the superclass makes to it while being destroyed is undone.
 */
package com.alnevik.phonestock.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;

/**
 * 竖屏个股界面：与横屏界面相同（同一组静态字段），只是 isCompanyInfoActivity 为 true，
 * 点击图表进入横屏界面，返回键回到上一界面
 */
public class CompanyInfoActivity extends CompanyInfoLandActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set after super.onCreate, so it is the value that stands once creation is done.
        MyApplication.isCompanyInfoActivity = true;
        findViewById(R.id.companyinfo_title_back_land).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen directly and consumes the key instead of handing it to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // 点击图表时横屏界面先于本界面销毁前创建，保留它设置的标志
        boolean isCompanyInfoActivity = MyApplication.isCompanyInfoActivity;
        super.onDestroy();
        MyApplication.isCompanyInfoActivity = isCompanyInfoActivity;
    }
}
