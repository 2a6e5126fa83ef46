package com.alnevik.phonestock.quotations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnevik.phonestock.R;

import com.alnevik.phonestock.activity.ACache;
import com.alnevik.phonestock.activity.BaseActivity;
import com.alnevik.phonestock.application.BackService;
import com.alnevik.phonestock.application.MyApplication;
import com.alnevik.phonestock.login.AESCrypt;
import com.alnevik.phonestock.login.BackData;
import com.alnevik.phonestock.login.GetPostUtil;
import com.alnevik.phonestock.socketServices.MarketLoginDataSource;
import com.alnevik.phonestock.utils.MD5;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServers;

/** Test helper: logs in against the stand-ins the way Login_DengLu does and caches what it caches. */
public final class QuotationsTestSupport {

	private QuotationsTestSupport() {
	}

	/** Socket login (LoginTradeThread), then the HTTP login and the A/HK stock lists (SocketCallBack). */
	public static void login(String name, String password) throws Exception {
		StubServers servers = StubServers.start();
		MarketLoginDataSource.clearAll();
		BackData.clear();
		String md5 = new MD5().getMD5Lower(password);
		String[] result = new String[1];
		BackService.socketService.startMarket(name, md5, "127.0.0.1", servers.sockets.loginPort(), "IEMERN8ENR6EM",
				o -> result[0] = (String) o);
		waitFor(() -> result[0] != null);
		assertEquals("1", result[0]);

		AESCrypt aes = new AESCrypt("YOUR_AES_KEY");
		String code = URLEncoder.encode(aes.encrypt(new JSONObject().put("account", name).put("password", md5)
				.put("type", "1").toString()));
		JSONObject reply = new JSONObject(GetPostUtil.sendPost(BaseActivity.dengluUrl, "code=" + code));
		ACache cache = ACache.get(MyApplication.getAppInstance());
		cache.put("token", reply.getString("token"));
		cache.put("type", reply.getString("type"));

		String token = URLEncoder.encode(aes.encrypt("{\"type\":\"a\"}"));
		JSONObject agu = new JSONObject(GetPostUtil.sendPost("http://203.0.113.10/services/sharesListAll", "token=" + token));
		BackData.put("aguMapList", stockList(new JSONArray(aes.decrypt(URLDecoder.decode(agu.getString("list")))), "agu30"));
		BackData.put("hkMapList", stockList(new JSONArray(GetPostUtil.sendPost("http://203.0.113.10/html/stock/stockList_hks",
				"token=" + token)), "hk30"));
		waitFor(() -> BackService.socketService.isOpenMarket());
	}

	/** A stock list as the login caches it, and its first 30 under recent (agu30 / hk30). */
	private static ArrayList<LinkedHashMap<String, String>> stockList(JSONArray array, String recent) throws Exception {
		ArrayList<LinkedHashMap<String, String>> list = new ArrayList<>();
		LinkedHashMap<String, Object> first30 = new LinkedHashMap<>();
		for (int i = 0; i < array.length(); i++) {
			LinkedHashMap<String, String> item = new LinkedHashMap<>();
			item.put("aCode", array.getJSONObject(i).getString("code"));
			item.put("aName", array.getJSONObject(i).getString("name"));
			item.put("aType", array.getJSONObject(i).getString("type"));
			list.add(item);
			if (i < 30) {
				first30.put(item.get("aCode"), item);
			}
		}
		BackData.put(recent, first30);
		return list;
	}

	/** The list of the market page the pager shows (the page fragment's view is its ListView). */
	public static ListView visibleList(ViewPager pager) {
		return (ListView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
	}

	/** The rows on screen, each as name, code, price and change % as the user sees them. */
	public static List<String[]> rows(ListView list) {
		List<String[]> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(new String[] {text(row, R.id.quotation_name_item), text(row, R.id.quotation_sign),
					text(row, R.id.quotation_price_item), text(row, R.id.quotation_num_item)});
		}
		return rows;
	}

	/** True when the list holds count rows and each one on screen shows a price and its change. */
	public static boolean priced(ListView list, int count) {
		if (list == null || list.getAdapter().getCount() != count || list.getChildCount() == 0) {
			return false;
		}
		for (String[] row : rows(list)) {
			if (!row[2].matches("[0-9.]+") || !row[3].endsWith("%")) {
				return false;
			}
		}
		return true;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The account's favourites as the stand-in holds them (getFavorite, as MarketListTask reads it). */
	public static JSONArray favourites() throws Exception {
		JSONObject reply = new JSONObject(GetPostUtil.sendPost("http://www.quotes.example/services/getFavorite",
				"token=" + ACache.get(MyApplication.getAppInstance()).getAsString("token")));
		return reply.getInt("returnCode") == 300 ? new JSONArray()
				: new JSONArray(new AESCrypt("AES_KEY_PLACEHOLDER").decrypt(reply.getString("code")));
	}

	/** Saves favourites for the account (saveFavorite, as SearchActivity posts it). */
	public static void saveFavourites(JSONArray favourites) throws Exception {
		String code = URLEncoder.encode(new AESCrypt("AES_KEY_PLACEHOLDER").encrypt(favourites.toString()));
		GetPostUtil.sendPost("http://www.stock-service.example/services/saveFavorite",
				"token=" + ACache.get(MyApplication.getAppInstance()).getAsString("token") + "&code=" + code);
	}

	public static void logout() {
		BackService.socketService.close();
	}

	/** Waits for the app's own threads, running the main looper (and its frames) in between. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue("timed out", condition.getAsBoolean());
	}
}
