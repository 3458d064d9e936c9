package com.cyveren.webapi;

import android.content.Context;

import com.cyveren.lib.analytics.ErrorLog;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.Protocol;

/**
 * A Protocol to the web service that reports its failures through ErrorLog.
 */
public class CyverenProtocol extends Protocol {

  public CyverenProtocol(Context context, String url, Param param, Param header, boolean forceUpdate, int cacheLevel) {
    super(context, url, param, header, forceUpdate, cacheLevel);
  }

  @Override
  protected void onCallbackException(Exception e) {
    // The error log is itself sent by a CyverenProtocol, so its own failure is not reported again.
    if (!getUrl().endsWith("/app/log")) {
      // Reported before the base class handles the failure.
      ErrorLog.upload(context, getUrl(), e);
    }
    super.onCallbackException(e);
  }
}
