/*
 * Sends the parameters and a list of files as one multipart/form-data POST, reusing Protocol's
 * shared listener lists, result fan-out and optional disk caching. getCallbackPostParam builds the
 * whole body in memory: one part per parameter, one per file, then the closing boundary.
 * getCallbackHeader declares the same boundary in Content-Type. Failures go straight to the
 * listeners without the cache fallback of the base class.
 */
package com.cyveren.lib.net;

import android.content.Context;

import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;

public class UploadPicProtocol extends Protocol {
  protected List<FormFile> files;

  public UploadPicProtocol(Context context, String url, Param param, Param header, List<FormFile> files,
      boolean forceUpdate, int cacheLevel) {
    super(context, url, param, header, forceUpdate, cacheLevel);
    this.files = files;
  }

  /**
   * A fixed boundary for every request; no parameter value or file data may contain it, or the
   * server splits the body at the wrong place.
   */
  protected static String end = "\r\n";
  protected static String twoHyphens = "--";
  protected static String BOUNDARY = "*123dfgdfg23**";

  @Override
  protected byte[] getCallbackPostParam() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);

    try {
      // Each parameter becomes boundary line, Content-Disposition with its name, blank line, value
      // and CRLF. getBytes() here uses the platform default charset, unlike the explicit UTF-8 of
      // the base class.
      List<NameValuePair> params = getParam().toList();
      Iterator<NameValuePair> iterator = params.iterator();
      NameValuePair pair = null;
      while (iterator.hasNext()) {
        pair = iterator.next();
        StringBuilder sb = new StringBuilder();
        sb.append("--" + BOUNDARY + "\r\n");
        sb.append("Content-Disposition: form-data; " + "name=\"" + pair.getName() + "\"" + "\r\n"
            + "\r\n");
        sb.append(pair.getValue());
        dos.write(sb.toString().getBytes());
        dos.write(end.getBytes());
      }
      if (files != null) {
        // 发送文件数据
        for (FormFile file : files) {
          // A file part also carries filename and Content-Type lines. For form name "pic" and file
          // "a.jpg" the header reads --*123dfgdfg23** CRLF, Content-Disposition:
          // form-data;name="pic";filename="a.jpg" CRLF, Content-Type: followed by the file's type,
          // then an empty line before the raw bytes.
          StringBuilder split = new StringBuilder();
          split.append(twoHyphens);
          split.append(BOUNDARY);
          split.append(end);
          split.append("Content-Disposition: form-data;name=\"");
          split.append(file.getFormname());
          split.append("\";filename=\"");
          split.append(file.getFilname());
          split.append("\"");
          split.append(end);
          split.append("Content-Type:");
          split.append(file.getContentType());
          split.append(end);
          split.append(end);

          Logger.w("Upload", split.toString());
          dos.write(split.toString().getBytes());
          dos.write(file.getData(), 0, file.getData().length);
          dos.write(end.getBytes());
        }
      }
      // The boundary followed by "--" marks the end of the multipart body.
      byte[] end_data = ("--" + BOUNDARY + "--\r\n").getBytes();// 数据结束标志
      dos.write(end_data);

      dos.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        dos.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return baos.toByteArray();
  }

  @Override
  protected Param getCallbackHeader() {
    if (header == null) {
      header = new Param();
    }
    header.append("Connection", "Keep-Alive");
    header.append("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
    return header;
  }

  @Override
  protected String getCallbackUrl() {
    return getUrl();
  }

  @Override
  protected void onCallbackException(Exception e) {
    Logger.d("UploadPicProtocol On onCallbackException: " + e.getMessage());
    onException(e);
  }

  @Override
  protected void onCallbackRecieve(byte[] data) {
    try {
      String doc = new String(data, 0, data.length, "utf-8");
      Logger.d("UploadPicProtocol On Json Recieve: " + doc);

      Bean b = onResult(doc);
      if (b == null) {
        throw new WebAPIException("Parse Json Error !");
      }
      if (cacheLevel == CACHE_LEVEL_DISK) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(b);
        oos.flush();
        oos.close();
        // Stores the Bean under the MD5 of the URL plus the params' toString(), not under
        // getCacheKey().
        urlCache.put(Tools.MD5encode(getUrl() + getParam().toString()), baos.toByteArray());
      }
    } catch (Exception e) {
      e.printStackTrace();
      onCallbackException(e);
    } catch (Error e) {
      e.printStackTrace();
      onCallbackException(new RuntimeException());
    }
  }

  @Override
  protected void onCallbackStart() {

  }

  @Override
  protected void onCallbackConnect() {

  }

  @Override
  protected String getCallbackPost() {
    return getParam().toString();
  }

  @Override
  protected void onCallbackProgress(int progress) {

  }
}
