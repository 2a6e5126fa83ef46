/*
 * Edits the user's delivery address. The form is filled from the "|"-joined string cached under
 * "address", and the region is picked in DiZhi_Dialog and returned through onActivityResult. The
 * save button validates the fields with checkEdit before posting them from a ThreadPoolExecutor
 * task. On a 200 reply that task stores the joined address in BackData and mCache, returns
 * "addressOne" to the caller and finishes, while the two Handlers carry toasts back to the
 * activity's thread. Leaving by the back arrow or the back key first asks for confirmation.
 */
package com.alnevik.phonestock.owns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.mydialog.DiZhi_Dialog;
import com.alnevik.phonestock.socketServices.SocketToast;
import com.alnevik.phonestock.socketServices.ThreadPoolExecutor;
import com.alnevik.phonestock.socketServices.exception.HTTPPostTimeOutException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GeRenZiLiao_DiZhi_XinZheng_dizhi extends BaseActivity implements View.OnClickListener {
    private LinearLayout shengshi;
    private EditText shouhuorenEt ,shoujihaomaEt ,xiangcunzhenEt ;
    private TextView shengshiquTv;
    private TextView picture_name_tv;//标题栏标题
    private ImageView imageView;
    private ImageView baocun;
    private String mydizhi;
    private String dialogResult ;//选择地区会话框获取的结果
    private Context content;
    private String shoujihaoma,shouhuoren,shengshiqu,xiangcunzhen,yonghuming;//收货地址
    private String newaddressUrl="";//新增地址的地址
    private static final int REQUEST_CODE = 1; //选择地区的对象码
    private ToastAction toastAction;
    private final String returnToast_name_mobile = "^([a-z]|[A-Z]|[0-9]|[\u2e80-\u9fff]){1,}|@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?"
            +"|[wap.]{4}"
            +"|[www.]{4}"
            +"|[blog.]{5}"
            +"|[bbs.]{4}"
            +"|[.com]{4}|[.cn]{3}|[.net]{4}|[.org]{4}|[http://]{7}|[ftp://]{6}$";// 验证包括英文,数字,中文

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MyApplication.getAppInstance().addActivity(this);
        setContentView(R.layout.own_own_ziliao_xinzengdizhi);
        toastAction = new ToastAction(getApplicationContext());
        init();
        // Set in onCreate, before any click can reach the save button, since updateAddrRunnable
        // posts to this field.
        newaddressUrl="https://www.shop.example/services/update/";

        content=getApplicationContext();
        getIntent();
        // The previously saved address, in the same four-part format that updateAddrRunnable
        // writes.
        String pageInfo = mCache.getAsString("address");

        initPageInfo(pageInfo);
        //点击地区时不弹出输入法
        shengshiquTv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // TYPE_NULL keeps the soft keyboard from opening for the region field. Returning
                // false leaves the touch to normal click handling, including the size toggle set
                // in init.
                shengshiquTv.setInputType(InputType.TYPE_NULL);
                return false;
            }
        });
    }

    public void initPageInfo(String pageInfo) {
        // Nothing is filled when the cache entry is missing or empty, or when it holds the
        // wodedizhi placeholder string.
        if(pageInfo!=null&&!"".equals(pageInfo)){
            if(!pageInfo.equals(getString(R.string.wodedizhi))){
                // The pipe is escaped because split takes a regex. For example,
                // "张三|13812345678|某省某市|某路1号" gives receiver, phone, region and detail in parts[0]
                // to parts[3]. All four indexes are read, so the string needs four parts, and
                // split drops trailing empty strings.
                String[] parts = pageInfo.split("\\|");

                shouhuorenEt.setText(parts[0]);//收货人
                // Puts the cursor at the end of the loaded text.
                shouhuorenEt.setSelection(shouhuorenEt.getText().length());

                shoujihaomaEt.setText(parts[1]);//手机号码
                shoujihaomaEt.setSelection(shoujihaomaEt.getText().length());
                shengshiquTv.setText(parts[2]);

                xiangcunzhenEt.setText(parts[3]);
                xiangcunzhenEt.setSelection(xiangcunzhenEt.getText().length());
            }
        }

    }

    /**初始化控件
     *
     */
    public void init(){
        shengshi=(LinearLayout) findViewById(R.id.own_dizhi_linera_1);
        picture_name_tv=(TextView)findViewById(R.id.picture_name_tv);
        shouhuorenEt=(EditText) findViewById(R.id.own_gerenziliao_dizhi_ed_1);
        shoujihaomaEt=(EditText) findViewById(R.id.own_gerenziliao_dizhi_ed_2);
        xiangcunzhenEt=(EditText) findViewById(R.id.own_gerenziliao_dizhi_ed_4);
        shengshiquTv=(TextView) findViewById(R.id.own_gerenziliao_dizhi_ed_3);
        picture_name_tv.setText("我的地址");
        findViewById(R.id.picture_title_back).setOnClickListener(this);
        findViewById(R.id.picture_loading_iv).setOnClickListener(this);//保存按钮
        shengshi.setOnClickListener(this);
        shengshiquTv.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own toggle; true means the next tap switches to the compact
            // full-text view.
            Boolean flag = true;
            @Override
            public void onClick(View v) {
                if(flag){
                    flag=false;
                    // The first tap shrinks the text to 10sp and drops the ellipsis so a long
                    // region shows in full. The next tap restores 16sp with an end ellipsis.
                    shengshiquTv.setTextSize(10);//设置字体大小，以sp为单位
                    shengshiquTv.setEllipsize(null);//不做省略
                }else{
                    shengshiquTv.setEllipsize(TextUtils.TruncateAt.END);
                    shengshiquTv.setTextSize(16);//设置字体大小，以sp为单位
                    flag=true;
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // All four fields are read before the switch so checkEdit sees the current text; the back
        // and region clicks read them too but do not use them.
        shoujihaoma=shoujihaomaEt.getText().toString();
        shouhuoren=shouhuorenEt.getText().toString();
        shengshiqu=shengshiquTv.getText().toString();
        xiangcunzhen=xiangcunzhenEt.getText().toString();
        switch (v.getId()) {
            case R.id.picture_title_back:
                // The same confirmation that onBackPressed shows; only the positive button
                // finishes the screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                builder.setMessage("确定放弃此次修改？");
                builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GeRenZiLiao_DiZhi_XinZheng_dizhi.this.finish();
                    }
                });
                builder.show();
                break;
            case R.id.picture_loading_iv:
                // Only a fully valid form starts the request; otherwise checkEdit has already
                // shown the reason.
                if(checkEdit()){
                    //发送保存地址请求
                    ThreadPoolExecutor.execute(updateAddrRunnable);

                }
                break;
            case R.id.own_dizhi_linera_1:
                Intent intent =new Intent();
                intent.setClass(GeRenZiLiao_DiZhi_XinZheng_dizhi.this,DiZhi_Dialog.class);
                // The chosen region comes back in onActivityResult under REQUEST_CODE (1).
                startActivityForResult(intent , REQUEST_CODE);
                break;
            default:
                break;
        }
    }
    //检查输入的内容
    private boolean checkEdit() {
        // The checks run in order and stop at the first failure, which shows one toast and returns
        // false. For example, a 10-digit phone number is rejected before the receiver is looked
        // at.
        if(shoujihaoma.equals("")){
            //手机号码不能为空
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "手机号码不能为空", Toast.LENGTH_SHORT).show();
        }else if(!isMobileNO(shoujihaoma)){
            //号码有误
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "手机号码输入有误！", Toast.LENGTH_SHORT).show();
        }else if(shouhuoren.equals("")){
            //收货人不能为空
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "收货人不能为空", Toast.LENGTH_SHORT).show();
        }else if(shengshiqu.equals("")){
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "选择地区不能为空", Toast.LENGTH_SHORT).show();
        }else if(shouhuoren.length()>10){
            // length counts UTF-16 chars, so a receiver of 11 Chinese characters fails here.
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "收货人名称不能超过10个字符", Toast.LENGTH_SHORT).show();
        }else if (shouhuoren.length()<1){
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "收货人名称不能小于1个字符", Toast.LENGTH_SHORT).show();
        }else if(xiangcunzhen.equals("")){
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "详细地址不能为空", Toast.LENGTH_SHORT).show();
        }else if(!isMiMa(shouhuoren)){//和不能包含有特殊字符
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "收货人不能包含特殊字符", Toast.LENGTH_SHORT).show();
        }else if(!isMiMa(shengshiqu)){//和不能包含有特殊字符
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "详细地址不能包含特殊字符", Toast.LENGTH_SHORT).show();
        }else if(!isMiMa(xiangcunzhen)){//和不能包含有特殊字符
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "详细地址不能包含特殊字符", Toast.LENGTH_SHORT).show();
        }else if(!shouhuoren.matches(returnToast_name_mobile)){
            //收货人不能包含特殊字符
            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "收货人不能包含特殊字符", Toast.LENGTH_SHORT).show();
        }else{
            // Reached only when every check above has passed.
            return  true ;
        }

        return  false ;
    }


    /**
     * 判断字符串是否是手机号码
     */
    public static boolean isMobileNO(String mobileNums) {
        // Eleven digits: a 1, then one of 3, 4, 5, 7 or 8, then nine more. "13812345678" passes,
        // while "12812345678" and "1381234567" fail.
        String telRegex = "[1][34578]\\d{9}";
        // Null or empty input is rejected before matches, which would throw on null.
        if (TextUtils.isEmpty(mobileNums)) {
            return false;
        } else {
            return mobileNums.matches(telRegex);
        }
    }
    /**
     * 不能包含特殊字符
     */
    public static boolean isMiMa(String s) {
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        // find searches anywhere in the string, so a single listed character makes the result
        // false: "某路1号" gives true, "某路1号#" gives false.
        return !m.find();
    }

    /**
     * 接收返回的地区
     */
    @Override
    public void onActivityResult(int requestCode , int resultCode ,Intent data){
        //判断requestCode标记
        if(requestCode == REQUEST_CODE){
            // Nothing changes when the picker returns no Intent.
            if(data==null){
                return ;
            }
            //接收子Activity的返回数据
            dialogResult=data.getExtras().getString("back");
            //以下为TextView显示方式
            if(dialogResult!=null){
                // A null "back" extra leaves the previous region text in place.
                shengshiquTv.setText(dialogResult);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Touches that no child view consumed reach here. With a focused view, the keyboard is
        // hidden and the hide result is returned as the consumed flag.
        if (getCurrentFocus() != null) {
            return  mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        } else {
            return super.onTouchEvent(event);
        }
    }


    @Override
    public void onBackPressed() {
        // The back key asks for the same confirmation as the back arrow instead of closing at
        // once.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setMessage("确定放弃此次修改？");
        builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GeRenZiLiao_DiZhi_XinZheng_dizhi.this.finish();
            }
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Undoes the addActivity call made in onCreate.
        MyApplication.getAppInstance().removeActivity(this);
        super.onDestroy();
    }

    // 保存本地和更新网络的线程
    Runnable updateAddrRunnable = new Runnable() {
        public void run() {
            try {
                //收货人：+手机号码+地区+详细地址
                String shouhuoren1 = shouhuorenEt.getText().toString();
                String shoujihaoma1 = shoujihaomaEt.getText().toString();
                String shengshiqu1 = shengshiquTv.getText().toString();
                String xiangcunzhen1 = xiangcunzhenEt.getText().toString();

                // The fields are joined in the order receiver|phone|region|detail, the format that
                // initPageInfo splits back apart.
                String address =shouhuoren1+"|"+shoujihaoma1+"|"+shengshiqu1+"|"+xiangcunzhen1;
                // Appending "" turns a missing cache entry into the text "null" rather than a null
                // reference.
                String token = mCache.getAsString("token")+"";//
                String account = mCache.getAsString("account")+"";//获取账号

                // Runs on a pool thread so the blocking POST does not hold up the screen. The body
                // sends account, type 3, token and the joined address as form fields.
                String afterPost= GetPostUtil.sendPost(newaddressUrl,
                        "account="+account+"&type=3&token="+token+"&address="+address);
                int code;
                JSONObject jsonObject=new JSONObject(afterPost);
                String myMessage =jsonObject.getString("returnMsg");
                // The reply must be JSON containing returnMsg and returnCode; if either key is
                // missing, a JSONException is thrown and caught below.
                code =jsonObject.getInt("returnCode");
                // The caller receives "addressOne" (region plus detail) with RESULT_OK, and the
                // cache is updated so reopening this screen shows the saved values.
                if (code == 200) {
                    Message msg = new Message();
                    Intent intent =new Intent();
                    intent.putExtra("addressOne",shengshiqu1+xiangcunzhen1);//返回草给前一个界面使用
                    BackData.put("address", address);
                    mCache.put("address", address);//保存本地地址
                    setResult(RESULT_OK, intent); //回传的封装结果
                    finish();//结束此Activity
                    // The success toast goes through mHandler so that it is shown on the
                    // activity's thread rather than this pool thread.
                    mHandler.sendMessage(msg);
                }
                // A 400 reply shows the server's returnMsg; any other code does nothing.
                if (code == 400) {
                    Message message = new Message();
                    message.getData().putString("msg", myMessage);
                    handler.sendMessage(message);
                }
            } catch (HTTPPostTimeOutException e) {
                SocketToast toast = new SocketToast(context);
                toast.msg("网络连接超时..请重新连接");
            } catch (Exception ex) {
                // Any other failure, such as a reply that is not valid JSON, is only printed; the
                // user sees no message.
                ex.printStackTrace();

            }
        }
    };

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it delivers there; it shows the "msg" string from the message's data bundle.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast toast = Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, msg.getData().getString("msg"), Toast.LENGTH_SHORT);
            toast.show();
        }
    };
    android.os.Handler mHandler = new android.os.Handler() {
        public void handleMessage(android.os.Message msg) {

            Toast.makeText(GeRenZiLiao_DiZhi_XinZheng_dizhi.this, "保存成功", Toast.LENGTH_SHORT).show();

        }
    };
}
