/*
 * Shows the profile screen: nickname and avatar path come from the starting intent, and the
 * address is read from the inherited cache. Tapping the nickname or address row opens an editing
 * screen for a result, and onActivityResult writes the returned text into the matching label; the
 * back button closes the screen.
 */
package com.alnevik.phonestock.owns;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnevik.phonestock.R;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.utils.ImageLoader;

/**
 * 个人资料：头像、昵称、地址
 */
public class GeRenZiLiao extends BaseActivity implements View.OnClickListener {
	/**
	 * Request codes let onActivityResult tell which editor returned.
	 */
	private static final int REQUEST_NICHENG = 1;
	private static final int REQUEST_DIZHI = 2;
	private TextView nicheng, dizhi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.own_own_gerenziliao);
		((TextView) findViewById(R.id.picture_name_tv)).setText("个人资料");
		nicheng = (TextView) findViewById(R.id.gerenziliao_nicheng_tv);
		dizhi = (TextView) findViewById(R.id.gerenziliao_dizhi_tv);
		nicheng.setText(getIntent().getStringExtra("ownResultNiCheng"));
		String picture = getIntent().getStringExtra("ownResultPicture");
		// The avatar is loaded only for a non-empty path; otherwise the layout's own image stays.
		if (picture != null && !"".equals(picture)) {
			ImageLoader.getInstance(3, ImageLoader.Type.FIFO).loadImage(picture, (CircleImg) findViewById(R.id.gerenziliao_touxiang), true);
		}
		// 地址格式：收货人|手机号码|地区|详细地址
		String[] address = (mCache.getAsString("address") + "").split("\\|");
		// Appending "" turns a missing entry into the text "null", which splits into one part and
		// falls back to the default string; only an entry with exactly four parts shows area plus
		// detail.
		dizhi.setText(address.length == 4 ? address[2] + address[3] : getString(R.string.wodedizhi));
		findViewById(R.id.picture_title_back).setOnClickListener(this);
		findViewById(R.id.gerenziliao_nicheng_ll).setOnClickListener(this);
		findViewById(R.id.gerenziliao_dizhi_ll).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.gerenziliao_nicheng_ll:
				Intent intent = new Intent(this, GeRenZiLiao_NiCheng.class);
				// Passes the label's current text under the key "name".
				intent.putExtra("name", nicheng.getText().toString());
				startActivityForResult(intent, REQUEST_NICHENG);
				break;
			case R.id.gerenziliao_dizhi_ll:
				startActivityForResult(new Intent(this, GeRenZiLiao_DiZhi_XinZheng_dizhi.class), REQUEST_DIZHI);
				break;
			case R.id.picture_title_back:
				finish();
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or data-less result leaves both labels unchanged.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_NICHENG) {
			nicheng.setText(data.getStringExtra("return"));
		} else if (requestCode == REQUEST_DIZHI) {
			// Shows only the returned extra; the cached address is not reread here.
			dizhi.setText(data.getStringExtra("addressOne"));
		}
	}
}
