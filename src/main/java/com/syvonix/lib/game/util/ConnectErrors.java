/*
 * Holds fixed connection error descriptions, each a numeric code and a message string.
 */
package com.syvonix.lib.game.util;

public class ConnectErrors {

  public static class ErrorInfo {

    public int code;
    public String message;

    /**
     * Only the second argument becomes message; the third is accepted and discarded.
     */
    public ErrorInfo(int code, String android, String ios) {
      this.code = code;
      this.message = android;
    }
  }

  /**
   * Four connection-open errors share code 1004 and the two closure errors share 1006, so the code
   * alone does not tell them apart.
   */
  public static final ErrorInfo invalidIpError = new ErrorInfo(1004,
      "open fail:_code:22_msg:Invalid argument",
      "连接异常-IP格式错误");

  public static final ErrorInfo noRouteError = new ErrorInfo(1004,
      "open fail: _code:113,_msg:No route to host",
      "连接异常-IP格式正确，但是IP无效");

  public static final ErrorInfo timeoutError = new ErrorInfo(1004,
      "open fail:_code:23,_msg:The total timed out",
      "连接异常-超时(IP对,端口错)");

  public static final ErrorInfo sslError = new ErrorInfo(1004,
      "open fail: _code:8,_msg:TLS handshake failed",
      "连接异常-SSL证书错误，wss格式不支持");

  public static final ErrorInfo serverClosedError = new ErrorInfo(1006, "",
      "连接异常-服务器断连");

  public static final ErrorInfo abnormalCloseError = new ErrorInfo(1006,
      "abnormal closure", "连接异常");

}
