/*
 * Reads market data from a server socket on its own thread, decodes each chunk of bytes to text
 * and passes it to the analysis object from BaseSocketHandler. When the stream ends or fails, it
 * marks the server's socket as down, closes the stream and socket, and clears the server's data
 * source. Unless the handler was closed, it then restarts the matching market service after three
 * seconds.
 */
package com.alnevik.phonestock.socketServices;

import com.alnevik.phonestock.socketServices.interfaces.BaseSocketHandler;
import com.alnevik.phonestock.socketServices.interfaces.Server;
import com.alnevik.phonestock.socketServices.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class MarketReceiver extends BaseSocketHandler {
  public String MarketRecevierName;
  private String name;
  /**
   * 0 selects the plain market service on restart; any other value selects the depth market
   * service.
   */
  private int marketType = 0;

  public MarketReceiver(Socket socket, Server server, SocketToast toast) {
    super(socket, server, toast);
  }

  public String getName() {
    return name;
  }

  public int getMarketType() {
    return marketType;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setMarketRecevierName(String marketRecevierName) {
    MarketRecevierName = marketRecevierName;
  }

  public void setMarketType(int marketType) {
    this.marketType = marketType;
  }

  @Override
  public void run() {
    setThreadLevel(Thread.MAX_PRIORITY);
    InputStream is = null;
    try {
      is = getSocket().getInputStream();
      StringBuffer stringBuffer = new StringBuffer();
      ByteArrayOutputStream unread = new ByteArrayOutputStream();
      int firstChar = -1;
      // isClose() is checked only between reads, so a blocked read still waits for the next byte
      // or the end of the stream (-1).
      while (!isClose() && (firstChar = is.read()) != -1) {
        int len = is.available();
        unread.write(firstChar);
        // Takes at most 1024 more bytes per pass. With 3000 available, this pass handles 1 + 1024
        // bytes and later passes take the rest. Each pass is decoded and analysed on its own; a
        // character cut by the end of a pass is decoded in the next.
        byte[] more = new byte[len>1024 ? 1024 : len];
        unread.write(more, 0, is.read(more));
        stringBuffer.append(SocketHelper.decode(unread));
        String result = stringBuffer.toString();
        getAnalysis().analysisData(result);
        // Cleared so that the next pass analyses only its own decoded text.
        stringBuffer.setLength(0);
      }
    } catch (IOException io) {
      Log.msg("liming", io.getMessage());
    } catch (Exception e) {
      Log.msg("liming", e.getMessage());
    } finally {
      // Set before cleanup, so the server reports the socket as down even if closing throws.
      getServer().setSocketState(false);

      if (is != null) {
        try {
          is.close();
          if(getSocket() != null){
            getSocket().close();
            if(getServer().getMarketDataSource() != null) {
              getServer().getMarketDataSource().clear();
            }
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      Log.msg("liming", getName() + "接收数据关闭!");
      // A closed handler is not restarted; otherwise the 3-second wait spaces out reconnect
      // attempts.
      if (!isClose()) {
        try{
          Thread.sleep(3000); // 等待3秒再次重启服务
          if (getMarketType() == 0) {
            getService().resStartMarketService(this.getServer());
          } else {
            getService().resStartDepthMarketService(this.getServer());
          }
        }catch (Exception e){
          e.printStackTrace();
        }
      }
    }
  }
}
