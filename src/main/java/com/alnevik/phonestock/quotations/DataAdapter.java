/*
 * Binds a keyed map of quotation records to rows of a ListView. Each row shows an instrument's
 * code, name, icon, last price and percentage change from the previous close. getView inflates or
 * recycles a row, caches its views in a ViewHolder stored as the row's tag, and hands it to
 * updateData. updateItem reuses updateData to refresh a single on-screen row in place. updateData
 * reads the row's shown name and price before overwriting them, so a row that keeps its name
 * briefly flashes red or green when the price rises or falls. getRateChange is static and is also
 * used by DatasComparator for sorting.
 */
package com.alnevik.phonestock.quotations;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.socketServices.Datas;
import com.alnevik.phonestock.socketServices.util.PriceFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;

public class DataAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private LinkedHashMap<Integer, Datas> data = new LinkedHashMap<Integer, Datas>();
    private String DataAdapterName;
    /**
     * Text colours for a rise, a fall and a row with no price; the same red and green values also
     * start the row flash in updateData.
     */
    private int red = Color.parseColor("#FF0000");
    private int green = Color.parseColor("#66dd84");
    private int gray = Color.parseColor("#c1c1c1");
    // The change is parsed back from this text, so it is written with a "." whatever the device's locale.
    static DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
    /**
     * Needed only by updateItem, to find which child view currently shows a given position.
     */
    private ListView listView;
    private TextView mred;
    private TextView mgreen;

    /**
     * Keeps the given map reference itself, so changes made through the caller's reference, and
     * clearAdapter, act on the same map the rows read from.
     */
    public DataAdapter(Context context, ListView listView, LinkedHashMap<Integer, Datas> data) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.listView = listView;

    }

    public String getDataAdapterName() {
        return DataAdapterName;
    }

    public void setDataAdapterName(String dataAdapterName) {
        DataAdapterName = dataAdapterName;
    }

    /**
     * Used to resolve R.color.dull, the colour each price flash fades to.
     */
    private Context context;

    /**
     * Rows are looked up by the map key equal to position, not by insertion order, so keys are
     * expected to run from 0 to getCount()-1. A missing key yields null, and updateData then
     * leaves a recycled row showing its previous content. Any exception while binding is printed
     * and the view is returned as it stands.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {
            ViewHolder holder = null;
            final Datas datas = data.get(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.quotation_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.quotation_name_item);
                holder.price = (TextView) convertView.findViewById(R.id.quotation_price_item);
                holder.rateChange = (TextView) convertView.findViewById(R.id.quotation_num_item);
                holder.imageview = (ImageView) convertView.findViewById(R.id.quotation_imageview);
                holder.myReLayout = (LinearLayout) convertView.findViewById(R.id.quotation_price_relat);
                holder.mySign = (TextView) convertView.findViewById(R.id.quotation_sign);
                // Records the position only at inflation; a recycled row keeps the position it was
                // first built for.
                holder.index = position;
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            updateData(holder, datas);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Null data leaves the row untouched.
     */
    private void updateData(ViewHolder holder, Datas datas) {
        if (datas != null) {
            // Both getView and updateItem reach this method, and they hold the adapter's monitor
            // while changing a row's views.
            synchronized (this) {
                holder.mySign.setText(datas.getAgreementNum());
                holder.mySign.setTextColor(Color.WHITE);
                // The icon is chosen from the agreement key. For CSM it further depends on aType,
                // where anything but sz shows the sh icon, and any key not listed falls back to
                // the fx icon.
                if ("CL".equals(datas.getAgreementKey())) {
                    holder.imageview.setImageResource(R.drawable.cl);
                } else if ("GC".equals(datas.getAgreementKey())) {
                    holder.imageview.setImageResource(R.drawable.gc);
                } else if ("ASM".equals(datas.getAgreementKey())) {
                    holder.imageview.setImageResource(R.drawable.us);
                } else if ("FEC".equals(datas.getAgreementKey())) {
                    holder.imageview.setImageResource(R.drawable.fx);
                } else if ("SI".equals(datas.getAgreementKey())) {
                    holder.imageview.setImageResource(R.drawable.si);
                } else if ("HKS".equals(datas.getAgreementKey())) {
                    holder.imageview.setImageResource(R.drawable.hk);
                } else if ("CSM".equals(datas.getAgreementKey())) {
                    if ("sz".equals(datas.getaType())) {
                        holder.imageview.setImageResource(R.drawable.sz);
                    } else if ("sh".equals(datas.getaType())) {
                        holder.imageview.setImageResource(R.drawable.sh);
                    } else {
                        holder.imageview.setImageResource(R.drawable.sh);
                    }
                } else {
                    holder.imageview.setImageResource(R.drawable.fx);
                }

                // Shortens the longer label to its first two characters before display, so the
                // colour check and the comparison with the shown name both use the shortened form.
                String agreementName = datas.getAgreementName().replace("主力合约", "主力");

                // 主力合约标红显示
                if (agreementName.indexOf("主力") > 0) {
                    // Reached only when indexOf is above 0, that is, when the label follows at
                    // least one other character; a name that starts with it stays white.
                    holder.name.setTextColor(Color.RED);
                } else {
                    holder.name.setTextColor(Color.WHITE);
                }
                boolean colorChangeFlag = false;
                // The shown name is read before setText overwrites it. A recycled row now showing
                // a different instrument gets no flash, because its old price text belongs to
                // another record.
                if (agreementName != null && agreementName.equals(holder.name.getText())) {
                    colorChangeFlag = true;// 合约没发生变化，价格发生变化后颜色闪烁
                }
                holder.name.setText(agreementName);

                // A last price of zero or less is treated as no quote: the else branch shows -- in
                // gray and also writes -- into the record's rate change.
                if (datas.getLastPrice() > 0) {
                    // ///////// 价格 //////////////////
                    String oldRealLatestPriceStr = holder.price.getText().toString();
                    // A -- left from an earlier no-quote state is read as 0.0, which the flash
                    // test excludes, so the first real price after -- never flashes.
                    if ("--".equals(oldRealLatestPriceStr)) {
                        oldRealLatestPriceStr = "0.0";
                    }
                    // These three symbols get their own format key and a fixed size of 20,
                    // whatever the length of the text.
                    if ("XAGUSD".equals(datas.getAgreementNum())) {
                        holder.price.setText(PriceFormat.format("XAGUSD", datas.getLastPrice()));
                        holder.price.setTextSize(20);
                    } else if ("XAUUSD".equals(datas.getAgreementNum())) {
                        holder.price.setText(PriceFormat.format("XAUUSD", datas.getLastPrice()));
                        holder.price.setTextSize(20);
                    } else if ("USDJPY".equals(datas.getAgreementNum())) {
                        holder.price.setText(PriceFormat.format("USDJPY", datas.getLastPrice()));
                        holder.price.setTextSize(20);
                    } else {

                        holder.price.setText(PriceFormat.format(datas.getParentAgreementKey(), datas.getLastPrice()));
                        // Size follows the formatted length: exactly 8 characters gives 16, 9 or
                        // more gives 12, and anything shorter gives 20. For example, 12345.678 has
                        // 9 characters and is drawn at 12.
                        if (holder.price != null && holder.price.getText().length() > 7 && holder.price.getText().length() < 9)
                            holder.price.setTextSize(16);
                        else if (holder.price != null && holder.price.getText().length() > 8)
                            holder.price.setTextSize(12);
                        else
                            holder.price.setTextSize(20);

                    }
                    // The new price as text for the comparison below; the old price is parsed from
                    // the view's text, so both go through Float.parseFloat.
                    String realLatestPriceStr = "" + datas.getLastPrice();
                    // //// 涨跌
                    String zhangdieStr = getRateChange(datas);
                    // A + means red and a - means green; anything else, such as 0.00%, is white.
                    // The explicit -- check is needed because -- also contains a minus sign and
                    // would otherwise turn green.
                    if (!"--".equals(zhangdieStr) && zhangdieStr.indexOf("+") >= 0) {
                        holder.rateChange.setTextColor(red);
                    } else if (!"--".equals(zhangdieStr) && zhangdieStr.indexOf("-") >= 0) {
                        holder.rateChange.setTextColor(green);
                    } else {
                        holder.rateChange.setTextColor(Color.WHITE);
                    }
                    holder.rateChange.setText(zhangdieStr);
                    // The flash runs only when the row still shows the same name and its old price
                    // was nonzero.
                    if (colorChangeFlag) {
                        // 最新价高于原显示价格就闪红色，低于原显示价格就闪绿色
                        if (Float.parseFloat(realLatestPriceStr) > Float.parseFloat(oldRealLatestPriceStr) && Float.parseFloat(oldRealLatestPriceStr) != 0.0) {
                            // Animates the price container's background from the rise red to
                            // R.color.dull over 500 ms, once. ArgbEvaluator blends each colour
                            // channel rather than interpolating the packed int.
                            ValueAnimator colorAnim = ObjectAnimator.ofInt(holder.myReLayout, "backgroundColor", Color.parseColor("#FF0000"),
                                    context.getResources().getColor(R.color.dull));
                            colorAnim.setDuration(500);
                            colorAnim.setEvaluator(new ArgbEvaluator());
                            colorAnim.setRepeatCount(0);
                            colorAnim.start();
                        } else if (Float.parseFloat(realLatestPriceStr) < Float.parseFloat(oldRealLatestPriceStr) && Float.parseFloat(oldRealLatestPriceStr) != 0.0) {
                            // The same single 500 ms flash for a fall, starting from the green
                            // value.
                            ValueAnimator colorAnim = ObjectAnimator.ofInt(holder.myReLayout, "backgroundColor", Color.parseColor("#66dd84"),
                                    context.getResources().getColor(R.color.dull));
                            colorAnim.setDuration(500);
                            colorAnim.setEvaluator(new ArgbEvaluator());
                            colorAnim.setRepeatCount(0);
                            colorAnim.start();

                        }
                    }

                } else {

                    // Writes -- into the record itself, not only into the view.
                    datas.setRateChange("--");
                    // /////////// 涨跌
                    holder.rateChange.setTextColor(gray);
                    // /////////// 价格
                    holder.price.setText("--");
                    // 涨跌
                    holder.rateChange.setText("--");

                }

            }
        }
    }

    /**
     * Computes the percentage change from yesterday's close to the last price, rounded to two
     * decimals. A close of 100 with a last price of 102.5 gives +2.50%, 97 gives -3.00%, and an
     * unchanged price gives 0.00% with no sign. Either price at zero or below gives --, and any
     * exception gives 0.00%.
     */
    public static String getRateChange(Datas datas) {
        String formatRate = "";
        try {
            if (datas.getYesterdayClosingPrice() > 0 && datas.getLastPrice() > 0) {
                float rate = (datas.getLastPrice() - datas.getYesterdayClosingPrice()) / datas.getYesterdayClosingPrice() * 100;

                formatRate = df.format(rate);
                // Only strictly positive results get a +; negative ones already carry the minus
                // sign from the format.
                if (Float.parseFloat(formatRate) > 0) {
                    formatRate = "+" + formatRate + "%";
                } else {
                    formatRate = formatRate + "%";
                }
            } else {
                formatRate = "--";
            }
        } catch (Exception e) {
            e.printStackTrace();
            formatRate = "0.00%";
        }
        return formatRate;
    }

    /**
     * Empties the shared map in place; the list is not redrawn here.
     */
    public void clearAdapter() {
        if (data != null) {
            data.clear();
        }
    }

    /**
     * Redraws one row in place. The row's index among the ListView's children is position minus
     * the first visible position: position 12 with 10 first visible is child 2. Rows above the
     * visible range give a negative index and are skipped; rows below give null from getChildAt.
     * The datas passed in is drawn but not stored in the map.
     */
    public void updateItem(int position, Datas datas) {

        int start = this.listView.getFirstVisiblePosition();
        int childIndex = position - start;

        if (childIndex >= 0) {
            View view = this.listView.getChildAt(childIndex);
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                if (holder != null) {
                    updateData(holder, datas);
                }

            }
        }

    }

    /**
     * Replaces the map reference without triggering a redraw.
     */
    public void setData(LinkedHashMap<Integer, Datas> data) {
        this.data = data;
    }

    /**
     * Stores the record under key position, replacing any record already there, and creates the
     * map first if it was set to null.
     */
    public void addDatas(int position, Datas datas) {
        if (data == null) {
            data = new LinkedHashMap<Integer, Datas>();
        }
        data.put(position, datas);
    }

    public Datas getDatas(int position) {
        return data != null ? data.get(position) : null;
    }

    @Override
    public int getCount() {
        return (data != null) ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return (data != null) ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    public LinkedHashMap<Integer, Datas> getData() {
        return data;
    }

    /**
     * Holds the views of one quotation_item row, found once at inflation and kept as the row's
     * tag, so getView and updateItem can rebind without calling findViewById.
     */
    public class ViewHolder {
        TextView name;
        TextView price;
        TextView rateChange;
        ImageView imageview;
        ImageView imageView1;
        LinearLayout myReLayout;
        TextView mySign;
        int index;
        float yesterdayPrice;
        float thisPrice;
    }
}
