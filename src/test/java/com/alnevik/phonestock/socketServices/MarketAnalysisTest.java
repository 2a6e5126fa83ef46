/*
 * Feeds raw socket text straight into MarketDataAnalysis and BaseDataAnalysis and checks what they
 * register in MarketLoginDataSource, a static registry shared by the tests. A contract list
 * creates one child Server per contract. A later quote frame is routed to that child's
 * DataReceiver. A login reply's markserver records become market, trade and query servers on a
 * SocketService. The registry is cleared after each test so keys left by one test cannot satisfy
 * another.
 */
package com.alnevik.phonestock.socketServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.alnevik.phonestock.socketServices.interfaces.DataReceiver;
import com.alnevik.phonestock.socketServices.interfaces.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

/** Market login reply and quote frames, fed straight into the analyses. */
@RunWith(RobolectricTestRunner.class)
public class MarketAnalysisTest {

    /**
     * Wraps a body in the framing the analyses read: "^^", the body's length in GBK bytes, "~~",
     * then the body. For example frame("ab@") gives "^^3~~ab@". Each Chinese character counts two
     * bytes, so 黄金 adds four to the length, not two.
     */
    static String frame(String body) throws Exception {
        return "^^" + body.getBytes("GBK").length + "~~" + body;
    }

    @After
    public void tearDown() {
        MarketLoginDataSource.clearAll();
    }

    @Test
    public void quoteFrameReachesTheContractReceiver() throws Exception {
        ParentMarketServer parent = new ParentMarketServer();
        parent.setAgreementKey("GC");
        parent.setAgreementNum("GC");
        MarketDataAnalysis analysis = new MarketDataAnalysis();
        analysis.setServer(parent);

        // One call carries two frames back to back, the login result and then the contract list
        // with GC1704 and GC1706, so the analysis has to split them itself.
        analysis.analysisData(frame("loginresult@status:1#@")
                + frame("[contractlist|1|2-COMEX][GC1704|黄金1704|1][GC1706|黄金1706|2]@"));
        Server child = MarketLoginDataSource.get("GC_GC1704_1");
        assertNotNull(child);
        // A login result with status 1 is expected to mark the parent's socket state as connected.
        assertTrue(parent.getSocketState());

        final Map<String, Object> got = new HashMap<String, Object>();
        child.setDataReceiver(new DataReceiver() {
            @Override
            public void receiver(Map data) {
                got.putAll(data);
            }
        });
        // A quote frame starting with a bracketed contract code goes to that contract's receiver.
        // Its bracketed name=value pairs arrive as strings, and the child's last price is parsed
        // from lP, 1207.2.
        analysis.analysisData(frame("[GC1704][lP=1207.2][aP=1207.3][aS=5][volume=1234]@"));

        assertEquals("1207.2", got.get("lP"));
        assertEquals("1207.3", got.get("aP"));
        assertEquals("1234", got.get("volume"));
        assertEquals(1207.2f, child.getLastPrice(), 0.001f);
    }

    @Test
    public void loginReplyRegistersMarketTradeAndQueryServers() throws Exception {
        // Binding port 0 takes a free port and closing it leaves nothing listening there, so only
        // the registration made from the reply is checked.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        MarketLoginServer login = new MarketLoginServer();
        login.setMarketloginName("demo");
        login.setMarketPwd("pwd");
        login.setLoginRange("R");
        SocketService service = new SocketService(RuntimeEnvironment.getApplication(), new SocketToast());
        service.setMarketLoginServer(login);
        BaseDataAnalysis analysis = new BaseDataAnalysis();
        analysis.setServer(login);
        analysis.setService(service);

        // Every record shares this ip and port tail. The fields after it carry the server type the
        // asserts read back (1, 3 and 4) and a login range (R1, R3, R4) that reappears in each
        // server's login message.
        String rec = "|127.0.0.1|" + port + "|1|";
        // Records inside markserver are separated by '&' and their fields by '|', and the body
        // ends with '#@'.
        analysis.analysisData("loginresult@status:1#mark:M#code:C#loginrange:LR#nikename:nick#markserver:"
                + "CSM|沪深|CSM" + rec + "1|s-A|20991231|R1|&"
                + "T1|交易|T1" + rec + "3|t|20991231|R3|&"
                + "Q1|查询|Q1" + rec + "4|q|20991231|R4|#@");

        Server market = MarketLoginDataSource.get("CSMCSM_1");
        assertEquals(1, market.getServerType());
        assertEquals(port, market.getPort());
        assertTrue(market.loginMsg().contains("#name:demo#loginrange:R1#@"));
        // Trade and query servers are held under fixed names, not under per-record keys.
        Server trade = MarketLoginDataSource.getTrade("trade", "trade");
        assertEquals(3, trade.getServerType());
        assertTrue(trade.loginMsg().contains("#name:demo#loginrange:R3#@"));
        assertEquals(4, MarketLoginDataSource.getTrade("query", "query").getServerType());
        assertTrue(service.isOpenMarket());

        // a body that ends in its field separator
        analysis.analysisData("loginresult@status:1#mark:M#code:C#loginrange:LR#markserver:Q2|查询|Q2" + rec
                + "4|q|20991231|R4|##@");
        // The second reply replaces the query server, so a body whose last field ends with its own
        // separator still yields the Q2 record.
        assertEquals("Q2", MarketLoginDataSource.getTrade("query", "query").getAgreementNum());
    }

    @Test
    public void contractListReadUpToASpaceInsideIsParsed() throws Exception {
        ParentMarketServer parent = new ParentMarketServer();
        parent.setAgreementKey("GC");
        MarketDataAnalysis analysis = new MarketDataAnalysis();
        analysis.setServer(parent);
        String list = frame("[contractlist|1|2-COMEX][GC1704|黄金 1704|1]@");
        // indexOf finds the space inside the contract name, since the header and list contain none
        // before it; adding one keeps the space in the first chunk.
        int space = list.indexOf(' ') + 1;

        // The first call ends right after that space and the second carries the rest, so the
        // contract entry must be held across calls and joined.
        analysis.analysisData(frame("loginresult@status:1#@") + list.substring(0, space));
        analysis.analysisData(list.substring(space));
        assertEquals("黄金 1704", MarketLoginDataSource.get("GC_GC1704_1").getAgreementName());
    }
}
