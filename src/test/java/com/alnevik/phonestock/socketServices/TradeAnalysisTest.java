/*
 * Feeds trade-server frames, built with MarketAnalysisTest.frame, straight into TradeReceiver,
 * TradeQueryReceiver and the trade analyses, then checks what they produce. The outputs checked
 * are the order broadcasts Robolectric records, the activity a broadcast starts, the parsed maps,
 * and the objects held in the static MarketLoginDataSource and MarketStaticDataSource. Several
 * tests put servers or lists into those static stores and watch them change in place, so the
 * stores must be emptied after each test.
 */
package com.alnevik.phonestock.socketServices;

import static com.alnevik.phonestock.socketServices.MarketAnalysisTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.alnevik.phonestock.activity.OrderNotificationActivity;
import com.alnevik.phonestock.application.BackService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Trade pushes and query replies, fed straight into the receiver and the analyses. */
@RunWith(RobolectricTestRunner.class)
public class TradeAnalysisTest {

    @After
    public void tearDown() {
        // Both stores are static, so servers and lists put in one test would otherwise still be
        // there in the next.
        MarketLoginDataSource.clearAll();
        MarketStaticDataSource.clear();
    }

    /**
     * Robolectric's shadow application records every broadcast sent during the test; only the
     * order-result action is kept, so other broadcasts don't change the counts.
     */
    private List<Intent> orderBroadcasts() {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("Order_Notification_Result_Alnevik".equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    @Test
    public void filledOrderPushIsAnnouncedOnce() throws Exception {
        // The three null arguments are enough for notice to handle an order push, as this test
        // shows.
        TradeReceiver receiver = new TradeReceiver(null, new SocketToast(), null, null);
        // Fields are key:value pairs split by '#': order 9001 of GC1704, status Filled.
        String push = frame("OrderInfo@cid:GC1704#oid:9001#st:Filled#mg:ok#ps:1207.2#fnum:1#@");
        receiver.notice(push);

        List<Intent> sent = orderBroadcasts();
        assertEquals(1, sent.size());
        assertEquals("9001", sent.get(0).getStringExtra("oid"));
        JSONObject json = new JSONObject(sent.get(0).getStringExtra("jsonstring"));
        // listSt carries the display label for the status, while st keeps the raw server word.
        assertEquals("已成交", json.getString("listSt"));
        assertEquals("Filled", json.getString("st"));

        // The same push for the same order and status a second time must add no broadcast, so the
        // count stays at 1.
        receiver.notice(push);
        assertEquals(1, orderBroadcasts().size());
    }

    @Test
    public void orderBannerOpensForTheAppsOwnPushesOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // BackService is created and bound first, so whatever it sets up is in place for the
        // broadcasts below.
        Robolectric.buildService(BackService.class).create().bind();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        // A broadcast with the same action and banner extras, but sent from another package's
        // context, must not open the banner.
        app.createPackageContext("com.example.other", 0).sendBroadcast(new Intent("Order_Notification_Result_Alnevik")
                .putExtra("istitle", true).putExtra("content", "单号:1已成交！"));
        // Broadcast delivery is queued on the main looper; idling runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        new TradeReceiver(null, new SocketToast(), null, null).notice(
                frame("OrderInfo@cid:GC1704#oid:9002#st:Filled#mg:ok#ps:1207.2#fnum:1#@"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent banner = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderNotificationActivity.class.getName(), banner.getComponent().getClassName());
        // The banner text is built from the pushed oid, here 9002.
        assertEquals("单号:9002已成交！", banner.getStringExtra("content"));
    }

    @Test
    public void positionPushUpdatesServerAndOrderList() throws Exception {
        ChildrenMarketServer gold = new ChildrenMarketServer();
        gold.setAgreementKey("GC");
        gold.setAgreementNum("GC1704");
        gold.setAgreementName("黄金1704");
        // Keys take the form agreementKey_agreementNum_1; the analysis finds the server to update
        // by this key.
        MarketLoginDataSource.put("GC_GC1704_1", gold);
        ChildrenMarketServer oil = new ChildrenMarketServer();
        oil.setAgreementKey("CL");
        oil.setAgreementNum("CL1705");
        MarketLoginDataSource.put("CL_CL1705_1", oil);
        List<Map> orderList = new ArrayList<Map>();
        Map<String, Object> held = new HashMap<String, Object>();
        held.put("agreementNum", "GC1704");
        held.put("tradeDirections", "0");
        held.put("count", 1);
        orderList.add(held);
        // The order list starts with one long (direction "0") GC1704 entry of count 1.
        MarketStaticDataSource.putMap("orderList", orderList);

        // Each bracket holds code|name|market, then direction, count and average price among
        // '#'-split fields: GC1704 turns short with 2 at 1207.5, and CL1705 is long 3 at 50.25.
        new TradeDataOrderAnalysis().executeParse(frame(
                "PositionResult@[GC1704|黄金1704|GC#1#2#1207.5#100#USD#][CL1705|原油|CL#0#3#50.25#1000#USD#]#@"));

        assertEquals(2, gold.getHoldCount());
        assertEquals("1", gold.getDirection());
        assertEquals(1207.5, gold.getAveragePrice(), 0.001);
        // CL1705 had a server but no list entry, so it is appended and the list grows from 1 to 2.
        assertEquals(2, orderList.size());
        // The existing map is updated in place: direction "0" becomes "1", and count 1 becomes 2.
        assertEquals("1", held.get("tradeDirections"));
        assertEquals(2, held.get("count"));
        Map added = orderList.get(1);
        assertEquals("CL1705", added.get("agreementNum"));
        assertEquals("0", added.get("tradeDirections"));
        assertEquals(3, added.get("count"));

        // A count of 0 for a held contract removes its list entry and zeroes the server's hold
        // count.
        new TradeDataOrderAnalysis().executeParse(frame("PositionResult@[GC1704|黄金1704|GC#1#0#0#100#USD#]#@"));
        assertEquals(1, orderList.size());
        assertEquals(0, gold.getHoldCount());
    }

    @Test
    public void positionPushBuildsEachNewContractWithItsOwnMarket() throws Exception {
        MarketLoginDataSource.put("CSMCSM_1", new ParentMarketServer());
        MarketLoginDataSource.put("FECXAGUSD_1", new ParentMarketServer());
        new TradeDataOrderAnalysis().executeParse(frame(
                "PositionResult@[000100|TCL集团|SZ#0#100#3.69#0#CNH#][XAGUSD|现货白银|FEC#0#60#17.85#0#USD#]#@"));
        assertEquals("sz", MarketLoginDataSource.get("CSM_000100_1").getaType());
        // The SZ contract lands under the CSM parent key and gets aType "sz"; the FEC contract
        // gets none.
        assertNull(MarketLoginDataSource.get("FEC_XAGUSD_1").getaType());
    }

    @Test
    public void queryFramesJoinedOrCutAreEachDispatched() throws Exception {
        TradeQueryReceiver receiver = new TradeQueryReceiver(null, new SocketToast(), null, null);
        TradeDataSource summaries = new TradeDataSource();
        TradeDataSource pending = new TradeDataSource();
        receiver.setTradeDataSource_queryAccountInfo(summaries);
        receiver.setTradeDataSource_queryStateOrdersSubmitted(pending);
        String summary = frame("SummaryResult@1#2#3#4#5#6#USD#@");
        String orders = frame("SubmittedOrdersResultSubmitted@[GC1704|黄金1704|GC#123#0#1207.2#2#20170301# 10:00:00#0#1.5#1#0#S#0#0#O#P]#@");
        // The orders frame has a space before its time field; space indexes the character just
        // after it.
        int space = orders.indexOf(' ') + 1;
        // reads that end inside the next frame's length, and just after a space of its body
        receiver.analysisData(summary + orders.substring(0, 3));
        receiver.analysisData(orders.substring(3, space));
        receiver.analysisData(orders.substring(space));
        // Each frame is queued whole, in its own data source, chosen by its name: SummaryResult
        // for account info and SubmittedOrdersResultSubmitted for pending orders.
        assertEquals(summary, summaries.poll());
        assertEquals(orders, pending.poll());
    }

    @Test
    public void orderReplyWithTheStartOfTheNextFrameIsParsed() throws Exception {
        Map<String, Object> reply = new TradeDataOrderAnalysis().executeParse(
                frame("OrderInfo@cid:GC1704#oid:9003#st:Submitted#mg:ok#ps:1207.2#fnum:0#@") + "^^6");
        // "reslut" is the key the analysis uses.
        assertEquals("9003", ((List<Map>) reply.get("reslut")).get(0).get("oid"));
    }

    @Test
    public void stateOrderAndSummaryRepliesAreParsed() throws Exception {
        Map<String, Object> orders = new TradeQueryStateOrderAnalysis().executeParse(frame(
                "SubmittedOrdersResultSubmitted@[GC1704|黄金1704|GC#123#0#1207.2#2#20170301#10:00:00#0#1.5#1#0#S#0#0#O#P]#@"));
        List<Map> list = (List<Map>) orders.get("result");
        assertEquals(1, list.size());
        assertEquals("GC1704|黄金1704|GC", list.get(0).get("a"));
        assertEquals("123", list.get(0).get("b"));
        assertEquals("1207.2", list.get(0).get("d"));
        // Keys don't follow field order: the 12th field, S, is under p, and the 15th, O, is under
        // x.
        assertEquals("S", list.get(0).get("p"));
        assertEquals("O", list.get(0).get("x"));

        Map<String, Object> account = new TradeDataAccountAnalysis().executeParse(
                frame("SummaryResult@100000.5#50000#30000#70000#20000#3#USD#@"));
        // Summary fields go to a, b, c… in order: 100000.5 is a, the fourth field 70000 is d, and
        // the seventh, USD, is g.
        assertEquals("100000.5", account.get("a"));
        assertEquals("70000", account.get("d"));
        assertEquals("3", account.get("f"));
        assertEquals("USD", account.get("g"));

        Map<String, Object> sumPriceMap = new HashMap<String, Object>();
        MarketStaticDataSource.putMap("sumPriceMap", sumPriceMap);
        // This frame has six fields and no currency; the order analysis writes them into the
        // sumPriceMap stored above, in place, with -1 as f.
        new TradeDataOrderAnalysis().executeParse(frame("SummaryResult@99.5#1#2#3#4#-1#@"));
        assertEquals("99.5", sumPriceMap.get("a"));
        assertEquals("-1", sumPriceMap.get("f"));
    }
}
