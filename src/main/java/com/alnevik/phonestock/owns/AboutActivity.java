/*
 * Shows the "about" screen. onCreate inflates the layout, registers the activity with
 * MyApplication and wires the two buttons. onStart fills the title and the app version each time
 * the screen becomes visible, and onDestroy unregisters the activity. The rules link opens the
 * page whose address is cached under "aboutUrl" in an external viewer through an ACTION_VIEW
 * intent.
 */
package com.alnevik.phonestock.owns;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.utils.Utils;

/**
 * 关于界面
 */
public class AboutActivity extends BaseActivity {

    private TextView versionTextView;
    private TextView companyinfo_name_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        MyApplication.getAppInstance().addActivity(this);
        initView();
    }

    private void initView() {
        versionTextView= (TextView) findViewById(R.id.about_softVersionNo);
        companyinfo_name_tv= (TextView) findViewById(R.id.companyinfo_name_tv);
        findViewById(R.id.about_rule).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read from mCache at click time, not in onCreate, so a value cached
                // after the screen opened is still the one used.
                String guanyuHttp = mCache.getAsString("aboutUrl");
                Intent intent = new Intent();
                intent.setData(Uri.parse(guanyuHttp));
                intent.setAction(intent.ACTION_VIEW);
                startActivity(intent); // 启动浏览器
            }
        });
        findViewById(R.id.companyinfo_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        companyinfo_name_tv.setText("关于");
        // Concatenating with "" turns whatever Utils.getVersionName returns into text; a null
        // result would show as the word "null".
        versionTextView.setText(""+ Utils.getVersionName(this));
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the addActivity call made in onCreate.
        MyApplication.getAppInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key finishes here; auto-repeat events from a held key
        // (repeat count above zero) and all other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
