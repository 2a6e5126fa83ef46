/*
 * Binds a list of search results, each a string map, to rows showing a code, a name, a market icon
 * and an add button. The add button's icon shows whether the code is already in the stored zixuan
 * map. getView fills a recycled row through a view holder, picks the icon from the row's key and
 * type, and looks up BackData's zixuan map on every call. Taps on the add button go to the
 * caller-supplied CallbackSearch, with the row position stored as the button's tag so the callback
 * can find the item.
 */
package com.alnevik.phonestock.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SearchDataAdapter extends BaseAdapter implements OnClickListener {
    private Context context;
    private ACache mCache;
    private Map tempData;
    private TextView name, key;
    private ImageView signImg, selectImg;
    private Map<String, String> rowData;
    private int mycode;
    private Map zxMap;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> data;
    private SearchViewHolder viewHolder;
    private Server server;
    private ArrayList<Map<String, String>> arrayList;
    private CallbackSearch mCallBack;
    private boolean returnSelect = true;

    /**
     * The list is kept by reference, so clearAdapter also empties the caller's list, and changes
     * the caller makes appear on the next getView.
     */
    public SearchDataAdapter(Context context, ArrayList<HashMap<String, String>> data, CallbackSearch mCallBack) {
        this.inflater = LayoutInflater.from(context);
        this.data = data;
        this.context = context;
        mCache = ACache.get(MyApplication.getAppInstance().getBaseContext());
        this.mCallBack = mCallBack;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when the list is reordered or cleared.
        return position;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
     */
    class SearchViewHolder {
        TextView name, key, addTv;
        ImageView signImg;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Row maps are read through the keys num, name, key and type.
        rowData = (HashMap<String, String>) getItem(position);
        // A row is inflated only when the list has none to recycle; in both cases the holder is
        // then read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_item, null);
            SearchViewHolder searchViewHolder = new SearchViewHolder();
            searchViewHolder.name = (TextView) convertView.findViewById(R.id.tv_search_name);
            searchViewHolder.key = (TextView) convertView.findViewById(R.id.tv_search_key);
            searchViewHolder.signImg = (ImageView) convertView.findViewById(R.id.img_search);
            searchViewHolder.addTv = (TextView) convertView.findViewById(R.id.search_add);
            convertView.setTag(searchViewHolder);
        }
        viewHolder = (SearchViewHolder) convertView.getTag();

        viewHolder.key.setText(rowData.get("num"));
        viewHolder.name.setText(rowData.get("name"));

        viewHolder.addTv.setOnClickListener(this);
        // The position tag is rewritten on every bind, because a recycled button may still carry
        // another row's position.
        viewHolder.addTv.setTag(position);

        // The icon follows the row's key. For example, key CSM with type sh gives the sh icon, key
        // HKS gives hk, and an unrecognised key falls back to the same fx icon as FEC.
        if ("GC".equals(rowData.get("key"))) {
            viewHolder.signImg.setImageResource(R.drawable.gc);
        } else if ("SI".equals(rowData.get("key"))) {
            viewHolder.signImg.setImageResource(R.drawable.si);
        } else if ("CL".equals(rowData.get("key"))) {
            viewHolder.signImg.setImageResource(R.drawable.cl);
        } else if ("ASM".equals(rowData.get("key"))) {
            viewHolder.signImg.setImageResource(R.drawable.us);
        } else if ("FEC".equals(rowData.get("key"))) {
            viewHolder.signImg.setImageResource(R.drawable.fx);
        } else if ("CSM".equals(rowData.get("key"))) {
            if ("sz".equals(rowData.get("type"))) {
                viewHolder.signImg.setImageResource(R.drawable.sz);
            } else if ("sh".equals(rowData.get("type"))) {
                viewHolder.signImg.setImageResource(R.drawable.sh);
            }
        } else if ("HKS".equals(rowData.get("key"))) {
            viewHolder.signImg.setImageResource(R.drawable.hk);
        } else {
            viewHolder.signImg.setImageResource(R.drawable.fx);
        }

        // The zixuan map is fetched again for each row, so changes to it show once the list
        // redraws; rows are matched by their num value.
        zxMap = (LinkedHashMap) BackData.get("zixuan");
        if (zxMap != null) {
            if (zxMap.containsKey(rowData.get("num"))) {
                Drawable drawable = context.getResources().getDrawable(R.drawable.search_add_press);
                // setCompoundDrawables draws nothing without bounds, so each drawable is first
                // sized to its minimum width and height.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                viewHolder.addTv.setCompoundDrawables(null, null, drawable, null);
            } else {
                Drawable drawable = context.getResources().getDrawable(R.drawable.search_add_normal);//默认图片（没有添加的时候）
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                viewHolder.addTv.setCompoundDrawables(null, null, drawable, null);
            }
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.search_add_normal);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.addTv.setCompoundDrawables(null, null, drawable, null);
        }
        return convertView;
    }

    public void addZiXuan() {

    }

    /**
     * Empties the shared list but does not itself call notifyDataSetChanged.
     */
    public void clearAdapter() {
        if (data != null) {
            data.clear();
        }
    }

    /**
     * Receives the add button view; its tag holds the row position set in getView.
     */
    public interface CallbackSearch {
        public void click(View v);
    }

    @Override
    public void onClick(View v) {
        mCallBack.click(v);
    }
}
