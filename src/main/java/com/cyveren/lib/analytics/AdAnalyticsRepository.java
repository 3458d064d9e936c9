/*
 * Stores ad analytics beans in a Repository under a given directory path and merges events that
 * share item_id and data1 into one entry. save reads the existing entry for the key and either
 * adds the new bean or writes back the merged one, getBeans reads every stored entry, and
 * removeAll clears the path. All three operations synchronize on a static LOCK shared by every
 * instance, so the new instance Analytics creates for each call still serializes with the others.
 */
package com.cyveren.lib.analytics;

import android.content.Context;

import com.cyveren.lib.repository.Repository;
import com.cyveren.lib.util.Logger;

import java.util.ArrayList;

/**
 * 广告统计的Repository
 * 
 */
public class AdAnalyticsRepository {

	private static final Object LOCK = new Object();
	private String path;
	private Context context;

	public AdAnalyticsRepository(Context context, String path) {
		this.context = context;
		this.path = path;
	}

	/**
	 * 保存统计数据 很特殊，要进行叠加运算，所以被保存在对应的键里面，必要的时候，读取对应的键值，然后进行叠加运算，然后继续存起来
	 */
	public void save(AnalyticsBean aBean) {
		if (aBean == null)
			return;

		try {
			synchronized (LOCK) {

				// Example: item_id 12 with data1 1 gives the key "12_1"; events with the same pair
				// update the same entry.
				String key = new StringBuilder(String.valueOf(aBean.item_id)).append("_").append(aBean.data1).toString();
				Repository repository = new Repository(path);
				
				Logger.e("path : " + path);
				AnalyticsBean oldBean = (AnalyticsBean) repository.getEntry(key);
				if (repository != null) {
					if (oldBean == null) {
						repository.addEntry(key, aBean);
					} else {
						// data2 and data3 are added together and data4 is overwritten. data1 is
						// part of the key and stays as it is: after two events with data1=1, the
						// entry under "12_1" still holds data1=1.
						oldBean.data2 += aBean.data2;
						oldBean.data3 += aBean.data3;
						oldBean.data4 = aBean.data4;

						repository.addEntry(key, oldBean);
					}
				}
			}
		} catch (Exception e) {
			Logger.w(e);

		}

	}

	/**
	 * 读取AnalyticsBean
	 * 
	 * @return 全部的广告统计数据
	 */
	public ArrayList<AnalyticsBean> getBeans(final Context context) {
		ArrayList<AnalyticsBean> results = new ArrayList<AnalyticsBean>();
		try {
			synchronized (LOCK) {
				Repository repository = new Repository(path);
				if (repository != null) {

					// Each indexed key is read on its own; an entry that fails to load or cast is
					// logged and removed, so it is skipped on later reads instead of failing
					// again.
					ArrayList<String> ids = repository.getIndexMap();
					for (String id : ids) {
						try {
							AnalyticsBean aBean = (AnalyticsBean) repository.getEntry(id);
							results.add(aBean);
						} catch (Exception e) {
							Logger.w(e);
							try {
								repository.remove(id);
							} catch (Exception e2) {
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Logger.w(e);

		}
		return results;

	}

	/**
	 * 删除原来所有的缓存数据 路径下所有有广告数据
	 */
	public void removeAll() {
		// Unlike save and getBeans, exceptions here are not caught and reach the caller.
		synchronized (LOCK) {

			Repository repository = new Repository(path);
			repository.removeAll();
		}

	}
}
