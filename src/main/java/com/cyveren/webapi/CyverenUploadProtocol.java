/*
 * Passes every argument unchanged to UploadPicProtocol. Unlike CyverenProtocol, it does not
 * override onCallbackException, so its failures are not sent to ErrorLog.
 */
package com.cyveren.webapi;

import android.content.Context;

import com.cyveren.lib.net.FormFile;
import com.cyveren.lib.net.Param;
import com.cyveren.lib.net.UploadPicProtocol;

import java.util.List;

/**
 * A multipart upload to the web service.
 */
public class CyverenUploadProtocol extends UploadPicProtocol {

  public CyverenUploadProtocol(Context context, String url, Param param, Param header, List<FormFile> files,
      boolean forceUpdate, int cacheLevel) {
    super(context, url, param, header, files, forceUpdate, cacheLevel);
  }
}
