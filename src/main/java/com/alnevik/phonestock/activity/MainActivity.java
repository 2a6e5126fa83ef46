/*
 * Runs the app's main screen: a five-button radio group swaps fragments in one container, creating
 * each fragment the first time its tab is chosen and afterwards only hiding or showing it.
 * onCreate binds DeviceService and BackService, registers a receiver for the DeviceService action,
 * and publishes the instance through a static field. On a "close" broadcast the receiver shuts
 * down the socket and trade services, clears cached market and login data and the saved token and
 * password, opens a login screen chosen by the cached "type", and finishes every activity; other
 * extras only show toasts. The ismyReceiverRegister and isServiceBindFlag flags decide what
 * onDestroy unbinds and unregisters. Back must be pressed twice within 2 seconds to go to the home
 * screen.
 */
package com.alnevik.phonestock.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.DeviceService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.Login_DengLu;
import com.alnevik.phonestock.login.Login_MoNi;
import com.alnevik.phonestock.mainfragment.Deal_No_Fragment;
import com.alnevik.phonestock.mainfragment.Deal_Yes_Fragment;
import com.alnevik.phonestock.mainfragment.NewsFragment;
import com.alnevik.phonestock.mainfragment.OwnFragment;
import com.alnevik.phonestock.mainfragment.QuotationFragment;
import com.alnevik.phonestock.mydialog.LoadingDialog;
import com.alnevik.phonestock.quotations.ZiXuanFragment;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.MarketStaticDataSource;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.utils.LogUtils;

/**
 * 程序主界面
 */
public class MainActivity extends FragmentActivity {
    /**
     * Set in onCreate to the newest instance so other code can reach this activity; nothing here
     * clears it.
     */
    public static MainActivity mainActivity;
    /**
     * Action the receiver is registered for; broadcasts with it carry the "close", "exception" and
     * "sendReturnLogin" booleans.
     */
    public static final String Action = "com.alnevik.phonestock.application.DeviceService";
    public static final int num = 5;
    /**
     * Cache taken in onCreate; its "type" entry picks the login screen and the deal fragment, and
     * "checkedId" records the chosen tab as "1" to "5".
     */
    private ACache mAcache;
    public Dialog mDialog;

    /**
     * Filled in onServiceConnected; onServiceDisconnected leaves it as it is.
     */
    private DeviceService.ServiceBinder serviceBinder;
    private RadioGroup radioGroup;
    /**
     * 报价，资讯，交易，组合的Fragment
     */
    private Fragment quotationFragment, newsFragment,
            dealFragment, ownFragment,
            findFragment;
    // 当前需要加载的Fragment
    private Fragment activeFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Context context;
    private LoadingDialog progressDialog;
    private MyReceiver myReceiver = null;//注册广播接受者
    /**
     * Used as the name of the preferences file (the literal "false"), not as a flag.
     */
    private String SHARE_APP_TAG = "false";
    /**
     * Preferences that hold the "token" and "password" entries removed on a forced close.
     */
    private SharedPreferences sharedPreferences;
    //注册广播接受者
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Editor is made before the try so the close branch can remove the stored credentials.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            try {
                // If the intent has no extras, bundle is null and the resulting
                // NullPointerException is caught below, so nothing happens; missing keys read as
                // false.
                Bundle bundle = intent.getExtras();
                boolean close = bundle.getBoolean("close");
                if (close) {
                    Intent loginIntent = new Intent();
                    // Cached type "1" opens Login_DengLu, "3" or "4" opens Login_MoNi; any other
                    // type sets no target class.
                    if ("1".equals(mAcache.getAsString("type"))) {
                        loginIntent.setClass(
                                MyApplication.getAppInstance()
                                        .getApplicationContext(),
                                Login_DengLu.class);
                    } else if ("3".equals(mAcache.getAsString("type")) || "4".equals(mAcache.getAsString("type"))) {
                        loginIntent.setClass(
                                MyApplication.getAppInstance()
                                        .getApplicationContext(),
                                Login_MoNi.class);
                    }
                    // The market socket is closed only when one exists; after it the trade service
                    // is closed and the static market, login and back data are cleared.
                    if (BackService.socketService != null)
                        BackService.socketService.close();
                    BackService.closeTradeService();
                    MarketLoginDataSource.clearAll();
                    MarketStaticDataSource.clear();
                    BackData.clear();
                    // Each removal is committed on its own.
                    editor.remove("token").commit();
                    editor.remove("password").commit();
                    startActivity(loginIntent);
                    // Closes every activity the application tracks, then shows the toast with the
                    // receiver's context.
                    MyApplication.getAppInstance().finishAll();
                    new SocketToast(context).msg("该远帆账号已在另一设备上登录");
                    // Both flags set true so the onDestroy that finish() triggers unbinds both
                    // services and unregisters this receiver.
                    isServiceBindFlag = true;
                    ismyReceiverRegister = true;
                    finish();
                }
                // Checked even when the close branch has already run.
                boolean myexception = bundle.getBoolean("exception");

                if (myexception) {
                    new SocketToast(context).msg("网络连接异常");
                }
                boolean sendReturnLogin = bundle.getBoolean("sendReturnLogin");
                if(sendReturnLogin){
                    new SocketToast(context).msg("网络连接成功！");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Bound in onCreate; on connect the binder is cast to DeviceService.ServiceBinder and
     * execute() is called at once.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBinder = (DeviceService.ServiceBinder) service;
            serviceBinder.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Set true by registerRecevier and by the close branch; onDestroy unregisters the receiver
     * only when it is true.
     */
    boolean ismyReceiverRegister = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the application so its finishAll can close this activity.
        MyApplication.getAppInstance().addActivity(this);
        sharedPreferences = getSharedPreferences(SHARE_APP_TAG, Context.MODE_PRIVATE);
        mainActivity = this;
        mAcache = ACache.get(MyApplication.getAppInstance().getApplicationContext());
        setContentView(R.layout.activity_main);
        fragmentManager = getSupportFragmentManager();
        radioGroup = (RadioGroup) findViewById(R.id.main_rg);
        RadioButton rb = (RadioButton) radioGroup.findViewById(R.id.rb_quotation);
        // The quotation tab is checked before the listener is attached, so this does not run a
        // switch; the first fragment goes in with replace instead.
        rb.setChecked(true);
        transaction = fragmentManager.beginTransaction();
        quotationFragment = new QuotationFragment();
        activeFragment = quotationFragment;
        transaction.replace(R.id.fragmentcontent, quotationFragment);
        transaction.commit();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each case stores checkedId, creates its fragment only if still null, hides the
                // active one and shows the target. Example: the first tap on news creates and adds
                // NewsFragment; a later tap only shows it again.
                switch (checkedId) {
                    case R.id.rb_quotation:
                        mAcache.put("checkedId", "1");
                        switchContent(activeFragment, quotationFragment);
                        activeFragment = quotationFragment;
                        break;
                    case R.id.rb_find:
                        mAcache.put("checkedId", "2");
                        if (findFragment == null) {
                            findFragment = new ZiXuanFragment();
                        }
                        switchContent(activeFragment, findFragment);
                        activeFragment = findFragment;
                        break;
                    case R.id.rb_news:
                        mAcache.put("checkedId", "3");
                        if (newsFragment == null) {
                            newsFragment = new NewsFragment();
                        }
                        switchContent(activeFragment, newsFragment);
                        activeFragment = newsFragment;
                        break;
                    case R.id.rb_deal:
                        mAcache.put("checkedId", "4");
                        // Type "1" or "3" gives Deal_Yes_Fragment, anything else Deal_No_Fragment;
                        // since dealFragment is created once, the first choice stays for the life
                        // of the activity even if the cached type later changes.
                        if ("1".equals(mAcache.getAsString("type")) || "3".equals(mAcache.getAsString("type"))) {
                            if (dealFragment == null) {
                                dealFragment = new Deal_Yes_Fragment();
                            }
                            switchContent(activeFragment, dealFragment);
                            activeFragment = dealFragment;
                        } else {
                            if (dealFragment == null) {
                                dealFragment = new Deal_No_Fragment();
                            }
                            switchContent(activeFragment, dealFragment);
                            activeFragment = dealFragment;
                        }
                        break;
                    case R.id.rb_own:
                        mAcache.put("checkedId", "5");
                        if (ownFragment == null) {
                            ownFragment = new OwnFragment();
                        }
                        switchContent(activeFragment, ownFragment);
                        activeFragment = ownFragment;
                        break;
                }
            }
        });
        //绑定service
        Intent bindIntent = new Intent(this, DeviceService.class);
        // BIND_AUTO_CREATE starts DeviceService if it is not already running.
        bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);

        //注册一个广播接受者，用于接收主动关闭
        registerRecevier();

        //绑定行情service
        Intent intent = new Intent(this, BackService.class);
        // backServiceConnection, defined below, updates isServiceBindFlag as BackService connects
        // or disconnects.
        bindService(intent, backServiceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Only the first call registers; later calls find myReceiver set and do nothing. It also sets
     * isServiceBindFlag, so onDestroy unbinds both services even if no connect callback has
     * arrived.
     */
    public void registerRecevier() {
        if (myReceiver == null) {
            myReceiver = new MyReceiver();
            IntentFilter intentFilter = new IntentFilter(Action);
            registerReceiver(myReceiver, intentFilter);
            ismyReceiverRegister = true;
            isServiceBindFlag = true;
        }
    }

    /**
     * Hides from, then adds to if it is not yet in the manager, otherwise shows it;
     * commitAllowingStateLoss lets the switch commit even after the activity state was saved.
     */
    public void switchContent(Fragment from, Fragment to) {
        transaction = fragmentManager.beginTransaction();
        if (!to.isAdded()) { // 先判断是否被add过
            transaction.hide(from).add(R.id.fragmentcontent, to)
                    .commitAllowingStateLoss(); // 隐藏当前的fragment，add下一个到Activity中
        } else {
            transaction.hide(from).show(to).commitAllowingStateLoss(); // 隐藏当前的fragment，显示下一个
        }
    }

    protected void onStart() {
        super.onStart();
        // Runs on each start, so nowKfragment is reset to -1 whenever this screen becomes visible
        // again.
        MyApplication.nowKfragment = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Set by the first back press and cleared by mHandler two seconds later.
     */
    boolean isExit;
    /**
     * Any message it handles clears isExit; it only ever gets the delayed empty message from
     * onBackPressed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    // 按两下返回键才退出
    public void onBackPressed() {
        // Example: back at 0 s shows the toast; back again at 1.5 s opens the home screen; back at
        // 3 s shows the toast again. The home intent leaves this activity running instead of
        // finishing it.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "在点击一次退出",
                    Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessageDelayed(0, 2000);
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * Shows a loading dialog that cannot be cancelled, then a background thread checks every 2
     * seconds until BackService has a socket whose market is open; there is no time limit, so the
     * dialog stays as long as that never happens.
     */
    public void initProcessDialog() {
        try {
            progressDialog = new LoadingDialog(
                    this,
                    R.layout.dialogloading);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean state = true;
                    while (state) {
                        if ((BackService.socketService != null
                                && BackService.socketService.isOpenMarket())) {
                            state = false;
                        } else
                            try {
                                Thread.sleep(2000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }

                    // Checked because onDestroy may already have dismissed the dialog and set the
                    // field to null.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        // Clears the shared order flag, BackData and the cache, then dismisses the dialog and
        // releases the bindings and receiver according to the flags.
        MyApplication.isOrderNotificationActivityAlive = false;
        BackData.clear();
        mAcache.clear();
        MyApplication.getAppInstance().removeActivity(this);
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // One flag covers both services, so they are unbound together or not at all; any
            // exception from unbinding or unregistering is ignored.
            if (isServiceBindFlag) {
                //解绑Service
                unbindService(connection);
                //解绑行情service
                unbindService(backServiceConnection);
            }
            if (ismyReceiverRegister) {
                //解绑广播
                unregisterReceiver(myReceiver);
            }
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    /**
     * Disconnect clears isServiceBindFlag, so after BackService drops, onDestroy skips unbinding
     * both connections; connect sets it true again.
     */
    private ServiceConnection backServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            LogUtils.d("onServiceDisconnected");
            isServiceBindFlag = false;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LogUtils.d("onServiceConnected");
            BackService.MyBinder myBinder = (BackService.MyBinder) service;
            myBinder.getService();
            isServiceBindFlag = true;
        }
    };

    /**
     * Set true by registerRecevier, the close branch and a BackService connect; set false on a
     * BackService disconnect.
     */
    private boolean isServiceBindFlag = false;
}
