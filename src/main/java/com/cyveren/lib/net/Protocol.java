package com.cyveren.lib.net;

import android.content.Context;

import com.cyveren.lib.cache.FileDiskCache;
import com.cyveren.lib.util.Logger;
import com.cyveren.lib.util.Tools;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.json.WebAPIException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Protocol {
  public static final int CACHE_LEVEL_NONE = 0;
  public static final int CACHE_LEVEL_DISK = 2;
  /**
   * Listeners per cache key, shared by all instances and guarded by synchronizing on the map
   * itself, so equal URL and params share one network call.
   */
  protected static HashMap<String, ArrayList<OnJsonProtocolResult>> penddingProtocols = new HashMap<String, ArrayList<OnJsonProtocolResult>>();
  /**
   * Created by the first constructor under that context's cache dir and then reused by every later
   * instance.
   */
  protected static FileDiskCache urlCache;

  protected Context context;
  protected String url;
  protected Param param;
  protected Param header;

  protected Callback callback;
  protected boolean forceUpdate;

  protected int cacheLevel = CACHE_LEVEL_NONE;

  protected Http http;
  protected boolean compressed;

  public Protocol(Context context, String url, Param param, Param header, boolean forceUpdate, int cacheLevel) {
    super();
    this.param = param;
    this.header = header;
    this.url = url;
    this.context = context;
    this.cacheLevel = cacheLevel;
    this.forceUpdate = forceUpdate;
    compressed = true;
    // Debug builds always cache to disk, whatever level the caller passed.
    if (Logger.DEBUG) {
      this.cacheLevel = CACHE_LEVEL_DISK;
    }
    if (urlCache == null) {
      urlCache = new FileDiskCache(context.getCacheDir().getAbsolutePath() + "/cyveren/" + context.getPackageName()
          + "/url/");
    }
  }

  public void cancel() {
    if (http != null) {
      http.cancel();
    }
  }

  public String getUrl() {
    return url;
  }

  public Param getParam() {
    if (param == null) {
      param = new Param();
    }
    return param;
  }

  /**
   * getParam() never returns null, so a missing param still goes through toAscString() before the
   * MD5.
   */
  public String getCacheKey() {
    return Tools.MD5encode(getUrl() + getParam().toAscString());
  }

  /**
   * Reads bytes stored by onCallbackRecieve under the same key; a failed deserialization is
   * printed and treated like a miss, returning null.
   */
  public Bean getCacheByDisk() {
    Logger.e("getCacheKey() ===============>>>>>>>>>>>>> : " + getCacheKey());
    byte[] data = urlCache.getByteArray(getCacheKey());
    if (data != null) {
      try {
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
        Bean bean = (Bean) ois.readObject();
        ois.close();
        return bean;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Returns true only when no list existed for the key, telling startTrans that this caller must
   * do the fetch; later callers are just appended.
   */
  private boolean addToPending(OnJsonProtocolResult onProtocolResult) {
    synchronized (penddingProtocols) {
      boolean isNewUrl = false;
      ArrayList<OnJsonProtocolResult> protocols = penddingProtocols.get(getCacheKey());
      if (protocols == null) {
        protocols = new ArrayList<Protocol.OnJsonProtocolResult>();
        penddingProtocols.put(getCacheKey(), protocols);
        isNewUrl = true;
        protocols.add(onProtocolResult);
      } else if (penddingProtocols.containsKey(getCacheKey())) {
        protocols.add(onProtocolResult);
      }
      Logger.e("On addToPending : " + protocols.size() + " " + getUrl());
      return isNewUrl;
    }
  }

  /**
   * Removes the list first, then gives the same cached Bean instance to every non-null listener.
   */
  protected void onResult(Bean cache) {
    synchronized (penddingProtocols) {
      ArrayList<OnJsonProtocolResult> protocols = penddingProtocols.remove(getCacheKey());
      if (protocols != null) {
        for (int i = 0; i < protocols.size(); i++) {
          OnJsonProtocolResult result = protocols.get(i);
          if (result != null) {
            result.onResult(cache);
          }
        }
      }
    }
  }

  /**
   * Parses the document once, with the jsonBeanClass of the first non-null listener, and passes
   * that one Bean to all of them. Returns null when nothing is pending, which onCallbackRecieve
   * turns into a WebAPIException. If newInstance or parse throws, the list is not removed here;
   * the exception reaches onCallbackException, whose onException call removes it.
   */
  protected Bean onResult(String doc) throws Exception {
    synchronized (penddingProtocols) {
      ArrayList<OnJsonProtocolResult> protocols = penddingProtocols.get(getCacheKey());
      if (getUrl().contains("uploadrecipe")) {
        Logger.e("onResult uploadrecipeimage protocols : " + (protocols == null));
        if (getUrl().contains("uploadrecipe")) {
          Logger.e("Get Cache Key ==============> : " + getCacheKey());
        }
      }
      if (protocols != null) {
        Bean b = null;
        for (int i = 0; i < protocols.size(); i++) {
          OnJsonProtocolResult result = protocols.get(i);
          if (result != null) {
            if (b == null) {
              b = result.jsonBeanClass.newInstance();
              b.parse(doc);
            }
            result.onResult(b);
          }
        }
        penddingProtocols.remove(getCacheKey());
        return b;
      }
    }
    return null;
  }

  /**
   * Removes the key's list and reports the same exception to each non-null listener.
   */
  protected void onException(Exception e) {
    synchronized (penddingProtocols) {
      ArrayList<OnJsonProtocolResult> protocols = penddingProtocols.remove(getCacheKey());
      if (getUrl().contains("uploadrecipe")) {
        Logger.e("onException uploadrecipeimage protocols : " + (protocols == null));
        if (getUrl().contains("uploadrecipe")) {
          Logger.e("Get Cache Key ==============> : " + getCacheKey());
        }
      }
      if (protocols != null) {
        Logger.e("On Exception : " + protocols.size());
        for (int i = 0; i < protocols.size(); i++) {
          OnJsonProtocolResult result = protocols.get(i);
          if (result != null) {
            result.onException(e);
          }
        }
      }
    }
  }

  /**
   * Only CACHE_LEVEL_DISK consults the cache; on a hit the waiting listeners are served and their
   * list is cleared.
   */
  protected boolean fromCache() {
    if (cacheLevel == CACHE_LEVEL_DISK) {
      Bean cache = getCacheByDisk();
      if (cache != null) {
        onResult(cache);
        return true;
      }
    }
    return false;
  }

  public void startTrans(OnJsonProtocolResult onResult) {
    startTrans(onResult, forceUpdate);
  }

  /**
   * This forceUpdate only decides whether the cache is skipped here; onCallbackException still
   * checks the field.
   */
  public void startTrans(OnJsonProtocolResult onResult, boolean forceUpdate) {
    boolean newUrl = addToPending(onResult);
    // Unless forced, a cached result satisfies the request and no HTTP call is made; only the
    // first listener for a key looks at the cache and starts the request. A later one waits for
    // the reply of the request already running, so its cache hit cannot empty the list.
    if (newUrl && (forceUpdate || !fromCache())) {
      // Kept in fields so cancel() can stop the call; before this runs, http is null and cancel()
      // does nothing.
      callback = getCallback();
      http = new Http(callback);
      http.start();
    }
  }

  /**
   * jsonBeanClass is instantiated through newInstance(), so it needs an accessible no-argument
   * constructor.
   */
  public static abstract class OnJsonProtocolResult {
    protected Class<? extends Bean> jsonBeanClass;

    public OnJsonProtocolResult(Class<? extends Bean> cls) {
      jsonBeanClass = cls;
    }

    public Class<? extends Bean> getJsonBeanClass() {
      return jsonBeanClass;
    }

    public abstract void onResult(Bean bean);

    public void onResult(Bean bean, String webJsonData) {
      onResult(bean);
    }

    public abstract void onException(Exception e);

    public void onStart() {

    }

    public void onConnect() {

    }

    public void onProgress(int progress) {

    }
  }

  /**
   * GET when there are no params, POST otherwise.
   */
  protected String getCallbackRequestMethod() {
    String requestMethod = "";
    if (param == null || param.isEmpty()) {
      requestMethod = "GET";
    } else {
      requestMethod = "POST";
    }
    return requestMethod;
  }

  protected Context getCallbackContext() {
    return context;
  }

  /**
   * Appends to the stored header object, not a copy, and adds Content-Type only when a POST body
   * exists.
   */
  protected Param getCallbackHeader() {
    if (header == null) {
      header = new Param();
    }
    if (param != null && !param.isEmpty()) {
      header.append("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
    }
    if (compressed) {
      header.append("Accept-Encoding", "gzip, deflate");
    }
    return header;
  }

  /**
   * On an encoding failure the error goes to onCallbackException and null is returned.
   */
  protected byte[] getCallbackPostParam() {
    byte[] post = null;
    try {
      post = getParam().toString().getBytes("utf-8");
    } catch (Exception e) {
      onCallbackException(new IllegalArgumentException("Get post param error !"));
    }
    return post;
  }

  protected String getCallbackUrl() {
    return getUrl();
  }

  /**
   * Falls back to the disk cache unless forced. For example, with CACHE_LEVEL_DISK, forceUpdate
   * false and a cached Bean, listeners get the old Bean and never see the error.
   */
  protected void onCallbackException(Exception e) {
    Logger.d("Protocol On onCallbackException: " + e.getMessage());
    e.printStackTrace();
    if (forceUpdate || !fromCache()) {
      onException(e);
    }
  }

  /**
   * Listeners are notified before the Bean is cached, so a failure while serializing reports to a
   * key whose list has already been removed. An Error is replaced with a bare RuntimeException.
   */
  protected void onCallbackRecieve(byte[] data) {
    try {
      String doc = new String(data, 0, data.length, "utf-8");
      Logger.d("Protocol On Json Recieve: " + doc);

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
        urlCache.put(getCacheKey(), baos.toByteArray());
      }
    } catch (Exception e) {
      e.printStackTrace();
      onCallbackException(e);
    } catch (Error e) {
      onCallbackException(new RuntimeException());
    }
  }

  protected void onCallbackStart() {

  }

  protected void onCallbackConnect() {

  }

  protected String getCallbackPost() {
    return getParam().toString();
  }

  protected void onCallbackProgress(int progress) {

  }

  /**
   * Each Callback method delegates to a protected hook, so subclasses change behaviour by
   * overriding hooks rather than the Callback.
   */
  protected Callback getCallback() {
    return new Callback() {

      @Override
      public String getRequestMethod() {
        return getCallbackRequestMethod();
      }

      @Override
      public Context getContext() {
        return getCallbackContext();
      }

      @Override
      public Param getHeader() {
        return getCallbackHeader();
      }

      @Override
      public byte[] getPostParam() {
        return getCallbackPostParam();
      }

      @Override
      public String getUrl() {
        return getCallbackUrl();
      }

      @Override
      public void onException(Exception e) {
        onCallbackException(e);
      }

      @Override
      public void onRecieve(byte[] data) {
        onCallbackRecieve(data);
      }

      @Override
      public void onStart() {
        onCallbackStart();
      }

      @Override
      public void onConnect() {
        onCallbackConnect();
      }

      @Override
      public String getPost() {
        return getCallbackPost();
      }

      @Override
      public void onProgress(int progress) {
        onCallbackProgress(progress);
      }
    };
  }
}
