package com.alnevik.phonestock.deals;

import com.alnevik.phonestock.R;

/**
 * 已成交：the orders in state 1 of "querystateorders", listed, paged and opened like the
 * cancelled ones (no cancel button on the detail screen).
 */
public class DingDan_yichengjiao extends DingDan_yichexiao {

	public DingDan_yichengjiao() {
		state = 1;
		layout = R.layout.deal_deal_dingdan_2;
		listId = R.id.deal_deal_dingdan_list_2;
		pullId = R.id.yichengjiao_pullToRefreshHeaderView;
	}
}
