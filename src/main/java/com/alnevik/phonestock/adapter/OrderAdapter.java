/*
 * Renders each order map from a shared list as one row of a position list, built on Android's
 * BaseAdapter. setDatas hands in the list, and getView reads string fields from the map at each
 * position and inflates or reuses a row through ViewHolder. It fills the instrument name, code and
 * icon, the direction and lot count, and a per-symbol price, then overlays profit/loss read from
 * the Server object that MarketLoginDataSource returns. setDatas must run before the list asks for
 * a count. clearAdapter empties that same list object.
 */
package com.alnevik.phonestock.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.socketServices.StockParam;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.util.PriceFormat;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

/**
 * 当前持仓的适配器
 * */
public class OrderAdapter extends BaseAdapter{

    /**
     * Fixed-decimal patterns used in getView: df3 gives three places for XAUUSD, df5 five for
     * XAGUSD and df4 four for USDJPY; "#0" keeps at least one integer digit, so 0.5 prints as
     * "0.500" with df3.
     */
    DecimalFormat df3 = new DecimalFormat("#0.000");
    DecimalFormat df1 = new DecimalFormat("#0.0");// 格式化
    DecimalFormat df2 = new DecimalFormat("#0.00");// 格式化
    DecimalFormat df5 = new DecimalFormat("#0.00000");// 格式化
    DecimalFormat df4 = new DecimalFormat("#0.0000");// 格式化
    private PriceFormat df;
    private Context context;
    private Typeface iconfont;
    private Typeface iconfont1;

    /**
     * Holds the very list passed to setDatas, not a copy. getView reads each value by
     * concatenating it with "", so a missing key turns into the text "null" rather than a Java
     * null.
     */
    private List<Map> orderList;
    private List<Map> orderList_1;

    private TextView order_heyue;// 合约
    private TextView order_cengjiaoprice;// 当前价格/总盈亏
    private TextView order_num;// 合约数（手）
    private TextView order_direction;// 持仓方向（多、空）
    private ImageView heyueimg;// 图片
    private TextView order_cancel;// 平仓
    private TextView order_price;

    /**
     * Stores only the context used to inflate rows; the row data arrives separately through
     * setDatas.
     */
    public OrderAdapter(Context context){
        this.context = context;
    }
    /**
     * Keeps the caller's reference, so later changes the caller makes to the list show up on the
     * next redraw.
     */
    public void setDatas(List<Map> orderList){
        this.orderList = orderList;
    }

    /**
     * orderList is null until setDatas has run, so the list view must not ask for a count before
     * then.
     */
    @Override
    public int getCount() {
        return orderList.size();
    }

    /**
     * Returns the same list object the adapter draws from, not a snapshot.
     */
    public List<Map> getOrderList(){
        return orderList;
    }

    @Override
    public Object getItem(int position) {
        return orderList.get(position);
    }

    /**
     * The id is just the position, so ids shift when the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds one row in a fixed order: visibility, name, code, icon, direction, price and then
     * profit/loss. Later steps can overwrite text set earlier, and every label is rewritten
     * because rows are recycled.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Any exception thrown while binding is printed, and the row is returned in whatever state
        // it had reached.
        try {
            // 字体库
            if (iconfont == null){
                // Both typefaces are loaded from the application's assets on the first call only
                // and cached in fields for every later row.
                iconfont = Typeface.createFromAsset(MyApplication.getAppInstance().getAssets(),"iconfont/iconfont.ttf");
            }
            if (iconfont1 == null){
                iconfont1 = Typeface.createFromAsset(MyApplication.getAppInstance().getAssets(),"iconfont/iconfontpingcang.ttf");
            }
            // tradeDirections is compared below against "0" and "1"; every value is read as text,
            // so numeric and string map entries behave alike.
            String direction = orderList.get(position).get("tradeDirections") + "";
            String count = orderList.get(position).get("count") + "";
            String totalMoney = orderList.get(position).get("totalMoney") + "";
            String agreementNum = orderList.get(position).get("agreementNum") + "";
            String agreementName = orderList.get(position).get("agreementName") + "";
            String agreementKey = orderList.get(position).get("agreementKey") + "";
            // 获取当前持仓的订单的状态是open/close   如果是open就显示，如果是close，就不显示
            String openState = orderList.get(position).get("openState") + "";

            String aType = orderList.get(position).get("aType") + "";

            ViewHolder viewHolder = null;
            // A null convertView means a fresh row: inflate it, look up its views once and store
            // the holder as the tag; otherwise the tag holder is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.hold_position, null);
                viewHolder.order_heyue = (TextView) convertView
                        .findViewById(R.id.order_heyue_value);
                viewHolder.order_price = (TextView) convertView
                        .findViewById(R.id.sum_price_value);
                viewHolder.order_num = (TextView) convertView
                        .findViewById(R.id.order_num_value);
                viewHolder.order_cengjiaoprice = (TextView) convertView
                        .findViewById(R.id.order_cengjiaoprice_value);
                viewHolder.heyueimg = (ImageView) convertView
                        .findViewById(R.id.heyueimg);
                viewHolder.order_direction = (TextView) convertView
                        .findViewById(R.id.order_fangxiang);
                viewHolder.deal_sign = (TextView) convertView.findViewById(R.id.deal_quotation_tv_1);
                viewHolder.deal_yes_dingdan_22 = (LinearLayout) convertView.findViewById(R.id.deal_yes_dingdan_22);
                viewHolder.deal_yes_dingdan_33 = (LinearLayout) convertView.findViewById(R.id.deal_yes_dingdan_33);
                viewHolder.img1 = (TextView) convertView.findViewById(R.id.deal_yes_img_1);
                // Typeface and text size are applied only when a row is inflated; recycled rows
                // keep them from their first binding.
                viewHolder.img1.setTypeface(iconfont);
                viewHolder.img1.setTextSize(14);
                viewHolder.img2 = (TextView) convertView.findViewById(R.id.deal_yes_img_2);
                viewHolder.img2.setTypeface(iconfont);
                viewHolder.img2.setTextSize(14);
                viewHolder.img3 = (TextView) convertView.findViewById(R.id.deal_yes_img_3);
                viewHolder.img3.setTypeface(iconfont);
                viewHolder.img3.setTextSize(14);
                viewHolder.img4 = (TextView) convertView.findViewById(R.id.deal_yes_img_4);
                // img4 alone uses the second icon font, while img1 to img3 share the first.
                viewHolder.img4.setTypeface(iconfont1);
                viewHolder.img4.setTextSize(14);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Both branches set visibility and background, so a recycled row that was open does
            // not keep its open styling after it switches to another state.
            if ("open".equals(openState)) {
                viewHolder.deal_yes_dingdan_22.setVisibility(View.VISIBLE);
                viewHolder.deal_yes_dingdan_33.setBackgroundColor(Color
                        .parseColor("#232323"));
            } else {
                viewHolder.deal_yes_dingdan_22.setVisibility(View.GONE);
                viewHolder.deal_yes_dingdan_33.setBackgroundColor(Color
                        .parseColor("#171717"));
            }
            // 当前持仓的合约
            if(agreementName==null){
                viewHolder.order_heyue.setText("--");
            }else {
                // Shortens "主力合约" to "主力" and turns double quotes into single quotes; for example,
                // a name containing 主力合约 is shown with 主力 instead.
                agreementName = agreementName.replaceAll("主力合约","主力");
                agreementName = agreementName.replaceAll("\"","'");
                viewHolder.order_heyue.setText(agreementName);
            }

            // 如果是A股，就显示股票代码
            if(agreementNum==null){
                viewHolder.deal_sign.setText("--");
            }else {
                // deal_sign shows the raw agreementNum, and is then given a fixed size and colour
                // whatever its text.
                viewHolder.deal_sign.setText(agreementNum);
            }
            // 字体修改
            viewHolder.deal_sign.setTextSize(14);
            viewHolder.deal_sign.setTextColor(Color.parseColor("#9f9e9e"));

            //根据后台传的字段，显示相对应的图片
            if ("CL".equals(agreementKey)) {
                // The row icon is picked by agreementKey. Keys outside the listed set fall through
                // to the same fx icon that FEC uses.
                viewHolder.heyueimg.setImageResource(R.drawable.cl);
            } else if ("GC".equals(agreementKey)) {
                viewHolder.heyueimg.setImageResource(R.drawable.gc);
            } else if ("ASM".equals(agreementKey)) {
                viewHolder.heyueimg.setImageResource(R.drawable.us);
            } else if ("FEC".equals(agreementKey)) {
                viewHolder.heyueimg.setImageResource(R.drawable.fx);
            }else if ("SI".equals(agreementKey)) {
                viewHolder.heyueimg.setImageResource(R.drawable.si);
            } else if("HKS".equals(agreementKey)){
                viewHolder.heyueimg.setImageResource(R.drawable.hk);
            } else if("CSM".equals(agreementKey)){
                // For CSM, aType "sh" selects the sh icon; "sz" and any other value select sz.
                if("sh".equals(aType)){
                    viewHolder.heyueimg.setImageResource(R.drawable.sh);
                } else if ("sz".equals(aType)) {
                    viewHolder.heyueimg.setImageResource(R.drawable.sz);
                }else{
                    viewHolder.heyueimg.setImageResource(R.drawable.sz);
                }
            }else {
                viewHolder.heyueimg.setImageResource(R.drawable.fx);
            }

            // 获取持仓时的价格和的总盈亏
            Server server = MarketLoginDataSource.get(agreementKey + "_" + agreementNum +"_"+1);

            // The quote fetched above is keyed as agreementKey_agreementNum_1, for example "CL"
            // and "X" give "CL_X_1". fuhao stays a space unless direction is "1", so 3 lots show
            // as " 3" for 买 and "-3" for 卖. A direction other than "0" or "1" leaves the direction
            // label as the recycled row had it.
            String fuhao = " ";
            if ("0".equals(direction)) {
                viewHolder.order_direction.setText("买");
                viewHolder.order_direction.setTextColor(Color.parseColor("#eac702"));
            } else if ("1".equals(direction)) {
                viewHolder.order_direction.setText("卖");
                viewHolder.order_direction.setTextColor(Color.parseColor("#00FFFF"));
                fuhao = "-";
            }

            // 按品种精度显示平均成交价
            if("XAUUSD".equals(orderList.get(position).get("agreementNum")+"")){
                if (totalMoney != null) {
                    try {
                        viewHolder.order_price.setText(df3.format(Float
                                .valueOf(totalMoney).floatValue()));
                    } catch (NumberFormatException e) {
                        // A non-numeric totalMoney is only printed, and the price label keeps its
                        // previous text.
                        e.printStackTrace();
                    }
                }
            }else if("XAGUSD".equals(orderList.get(position).get("agreementNum")+"")){
                if (totalMoney != null) {
                    try {
                        viewHolder.order_price.setText(df5.format(Float
                                .valueOf(totalMoney).floatValue()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }else if("USDJPY".equals(orderList.get(position).get("agreementNum")+"")){
                if (totalMoney != null) {
                    try {
                        viewHolder.order_price.setText(df4.format(Float
                                .valueOf(totalMoney).floatValue()));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (totalMoney != null) {
                    try {
                        // Every other symbol is formatted by PriceFormat, with agreementKey plus
                        // "1" as its lookup key.
                        viewHolder.order_price.setText(PriceFormat.format(agreementKey +"1", Float.parseFloat(totalMoney)));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            // 手数
            viewHolder.order_num.setText(fuhao + count );

            // 当前价格/总盈亏
            if (server != null) {
                // 从底层获取总盈亏
                float yingkui = server.getYingKui();
                // 人民币合约或A股（CSM）显示￥
               if (agreementName.indexOf("人民币") < 0&&!agreementKey.contains("CSM")) {
                   // Shows the bare formatted profit/loss unless the name contains 人民币 or the key
                   // contains CSM; in those cases the else branch prefixes ￥.
                   viewHolder.order_cengjiaoprice.setText(StockParam.df.format(yingkui));
                } else {
                    viewHolder.order_cengjiaoprice.setText("￥"
                            + StockParam.df.format(yingkui));
                }

                // 在没有任何成交价格的情况下（总盈亏为0
                if (StockParam.df.format(yingkui).equals("-0")||StockParam.df.format(yingkui).equals("+0")) {
                    // A result that formats as "-0" or "+0" is shown as plain "0", which also
                    // drops any ￥ prefix.
                    viewHolder.order_cengjiaoprice.setText("0");
                }
                if (StockParam.df.format(yingkui).equals("-0")||StockParam.df.format(yingkui).equals("+0")) {
                    viewHolder.order_cengjiaoprice.setText("0");
                }

                // 在价格为0的时候就，相应的价格和平均成交价显示为空
                if (server.getLastPrice() <= 0) {
                    // This check runs after the zero handling, so a last price of zero or below
                    // replaces the profit/loss text with "--" whatever it said.
                    viewHolder.order_cengjiaoprice.setText("--");
                }
                // 平均成交价为0的时候
                if (server.getAveragePrice() <= 0) {
                    // An average price of zero or below overrides the per-symbol price set earlier
                    // with "--".
                    viewHolder.order_price.setText("--");
                }
            } else {
                // With no quote available, only the profit/loss reads "--"; the price label keeps
                // the value formatted from totalMoney.
                viewHolder.order_cengjiaoprice.setText("--");
            }
        } catch (Exception e) {
             e.printStackTrace();
        }
        return convertView;
    }

    /**
     * 清空适配器里数据
     */
    public void clearAdapter() {
        // Empties the caller's own list, because the adapter holds that reference. The null check
        // covers a clear before setDatas.
        if (orderList != null) {
            orderList.clear();
        }
    }

    /**
     * Holds the views found once per inflated row and is stored as the row's tag, so reused rows
     * skip findViewById.
     */
    public class ViewHolder {

        TextView myPosition;
        TextView deal_sign;// 合约名
        ImageView deal_img;// 合约图片

        LinearLayout deal_yes_dingdan_22;
        LinearLayout deal_yes_dingdan_33;
        ImageView heyueimg;
        TextView img1;
        TextView img2;
        TextView img3;
        TextView img4;
        TextView order_cengjiaoprice;
        TextView order_direction;
        TextView order_heyue;
        TextView order_num;
        TextView order_price;
    }
}
