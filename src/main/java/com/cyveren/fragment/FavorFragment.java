/*
 * Shows the logged-in user's favorite recipes in a paged pull-to-refresh list. request fetches
 * PAGE_SIZE items from startPosition through WebAPI, then on the UI thread (through handler)
 * appends them to recipes and sets the footer to progress, load-more or the no-data message. The
 * two observers are registered in onViewCreated and removed in onDestroy, and they keep the list
 * in step with favorites added or cancelled elsewhere. A long press can cancel a favorite, which
 * removes it locally and tells FavorManager. refresh resets the offset and replaces the list with
 * the first page.
 */
package com.cyveren.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.baking.R;
import com.cyveren.baking.RecipeDetailActivity;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.BackFavorManager;
import com.cyveren.recipeframe.common.BackFavorObserver;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.FavorManager;
import com.cyveren.recipeframe.common.FavorObserver;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.widget.AutoLoadListScrollListener;
import com.cyveren.widget.NetWorkView;
import com.cyveren.widget.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

public class FavorFragment extends Fragment {
	/**
	 * Sent as the page length, and also the step by which startPosition grows after each
	 * successful response.
	 */
	public final int PAGE_SIZE = 15;
	public PullToRefreshListView listView;
	public BaseAdapter adapter;
	/**
	 * request sets its flag to false before each call and back to true only when a page brings
	 * items.
	 */
	private AutoLoadListScrollListener scrollListener;
	/**
	 * One shared footer row that shows progress, the load-more item or the no-data message;
	 * clicking it asks for the next page.
	 */
	public NetWorkView footer;
	private PullToRefreshListView.OnRefreshListener refreshListener;
	/**
	 * Offset of the next page; after two successful pages it is 30. Only refresh sets it back to
	 * 0.
	 */
	public int startPosition = 0;
	protected ArrayList<Recipe> recipes = new ArrayList<Recipe>();

	/**
	 * Bound to the thread that constructs the fragment; network and observer callbacks post their
	 * UI updates through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Mirrors favorite changes made elsewhere: cancel drops the first recipe with the same
	 * cook_id, success puts the new recipe at the top.
	 */
	private FavorObserver observer = new FavorObserver() {

		public void cancel(final Recipe recipe) {

			for (int i = 0; i < recipes.size(); i++) {
				if (recipes.get(i).cook_id == recipe.cook_id) {
					recipes.remove(i);
					break;
				}
			}
			// The list changes at once, but the adapter is notified later through the handler
			// post.
			if (recipes.size() == 0) {
				footer.setVisibility(View.VISIBLE);
				footer.showNoData("\u5c06\u559c\u6b22\u7684\u83dc\u8c31\u7edf\u7edf\u6536\u85cf\u8d77\u6765\u5427");
			}

			handler.post(new Runnable() {

				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		public void success(final Recipe recipe) {

			// Index 0 puts the newest favorite first; startPosition is not moved.
			recipes.add(0, recipe);

			handler.post(new Runnable() {

				public void run() {
					adapter.notifyDataSetChanged();
					footer.setVisibility(View.GONE);
				}
			});
		}
	};

	/**
	 * On success the whole list is reloaded through refresh; on cancel the rows are only redrawn.
	 */
	private BackFavorObserver backObserver = new BackFavorObserver() {

		public void cancel() {
			handler.post(new Runnable() {

				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}

		public void success() {
			handler.post(new Runnable() {

				public void run() {
					refresh();
					adapter.notifyDataSetChanged();
				}
			});
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_favor, null);
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		adapter = new BaseAdapter() {

			// Ids and items are not used; the click handlers read recipes by position instead.
			public long getItemId(int position) {
				return 0;
			}

			public Object getItem(int position) {
				return null;
			}

			public int getCount() {
				return recipes == null ? 0 : recipes.size();
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				// Positions here are adapter positions, so no header offset is needed.
				Recipe recipe = recipes.get(position);

				ViewHolder viewHolder;

				// Rows are recycled: a new row stores its view lookups and its own image loader in
				// a ViewHolder tag, and a reused row reads them back.
				if (convertView == null) {

					convertView = View.inflate(getActivity().getApplicationContext(), R.layout.v_recipe_list_item,
							null);

					viewHolder = new ViewHolder();
					viewHolder.recipeImage = (ImageView) convertView.findViewById(R.id.recipe_listitem_img);
					viewHolder.recipeMajor = (TextView) convertView.findViewById(R.id.recipe_listitem_major);
					viewHolder.recipeName = (TextView) convertView.findViewById(R.id.recipe_listitem_name);
					viewHolder.imgHolder = new ImageViewHolder(getActivity().getApplicationContext());

					convertView.setTag(viewHolder);

				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				viewHolder.recipeName.setText(recipe.title);

				// The strings from getMajorToString and getMinorToString are joined with no
				// separator.
				viewHolder.recipeMajor.setText(new StringBuilder(String.valueOf(recipe.getMajorToString()))
						.append(recipe.getMinorToString()).toString());

				viewHolder.imgHolder.request(viewHolder.recipeImage, R.drawable.image_default_color,
						recipe.thumb_path);

				return convertView;
			}
		};

		scrollListener = new AutoLoadListScrollListener() {
			public void request() {
				FavorFragment.this.request(false);
			}
		};

		// The footer starts in the progress state because the first request is made at the end of
		// this method.
		footer = (NetWorkView) View.inflate(getActivity().getApplicationContext(), R.layout.v_net_work_view,
				null);
		footer.showProgress();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			public void onClick(View v) {
				request(false);
			}
		});

		// Pull-to-refresh starts again from offset 0.
		refreshListener = new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {

				refresh();
			}
		};

		listView = (PullToRefreshListView) view.findViewById(R.id.listview);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setAutoLoadListScrollListener(scrollListener);
		listView.setOnRefreshListener(refreshListener);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				Intent intent = new Intent(getActivity().getApplicationContext(), RecipeDetailActivity.class);
				// Click positions count the list's header views, so those are subtracted; with one
				// header, position 1 maps to recipes index 0.
				intent.putExtra("recipe", recipes.get(position - listView.getHeaderViewsCount()));
				intent.putExtra("recipe_like_state", 1);

				startActivity(intent);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {

				// Choice 0 opens the detail screen and choice 1 cancels the favorite.
				String[] menuItem = new String[] { "\u67e5\u770b", "\u53d6\u6d88\u6536\u85cf" };

				new AlertDialog.Builder(getActivity()).setTitle("")
						.setItems(menuItem, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								// Looked up only when a choice is made, with the same header
								// offset as a click.
								final Recipe recipe = recipes.get(position - listView.getHeaderViewsCount());

								if (which == 0) {

									Intent intent = new Intent(getActivity().getApplicationContext(),
											RecipeDetailActivity.class);

									intent.putExtra("recipe", recipe);
									intent.putExtra("recipe_like_state", 1);

									startActivity(intent);

								} else if (which == 1) {

									getCancelFavorite(recipe);
								}
							}

						}).show();

				// Returning true consumes the long press, so the item click does not also fire.
				return true;
			}
		});

		// The first page is requested before the observers are registered.
		request(false);

		FavorManager.addObserver(observer);
		BackFavorManager.addObserver(backObserver);
	}

	/**
	 * Does nothing unless the user is logged in. isReset clears the list only when the response
	 * arrives, so the old rows stay visible while the reload runs.
	 */
	private void request(final boolean isReset) {

		if (UserInfo.getInstance(getActivity().getApplicationContext()).hasLogin()) {

			// Adds the footer only when the list has none, so it never appears twice.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footer);
			}

			footer.showProgress();

			scrollListener.setFlag(false);

			Protocol pro = WebAPI.getUserFavorites(getActivity().getApplicationContext(),
					UserInfo.getInstance(getActivity()).userid, startPosition, PAGE_SIZE, "");
			pro.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {
				public void onResult(final Bean bean) {

					handler.post(new Runnable() {
						public void run() {

							if (isReset) {
								recipes.clear();
							}

							RecipeList result = (RecipeList) bean;
							recipes.addAll(result.recipes);
							// The offset grows by PAGE_SIZE whatever the page held; starting from
							// 0, a page of 7 still moves it to 15.
							startPosition += PAGE_SIZE;

							// An empty page ends paging: the no-data footer shows if nothing is
							// loaded, otherwise the footer is hidden. A non-empty page shows
							// load-more and enables auto-loading again.
							if (result.recipes.size() == 0) {
								if (recipes.size() == 0) {
									footer.setVisibility(View.VISIBLE);
									footer.showNoData("\u5c06\u559c\u6b22\u7684\u83dc\u8c31\u7edf\u7edf\u6536\u85cf\u8d77\u6765\u5427");
								} else {
									footer.setVisibility(View.GONE);
								}
							} else {
								footer.setVisibility(View.VISIBLE);
								footer.showMoreItem();
								scrollListener.setFlag(true);
							}

							listView.onRefreshComplete();
							listView.setRefreshable(true);
							adapter.notifyDataSetChanged();
						}
					});
				}

				public void onException(final Exception e) {

					handler.post(new Runnable() {
						public void run() {

							// Only IO failures get a toast, and errors from the toast are
							// swallowed, for example getString throwing when the fragment is no
							// longer attached.
							if (e instanceof IOException) {
								try {
									Common.showToast(getActivity(), getString(R.string.IOExceptionPoint),
											Toast.LENGTH_SHORT);
								} catch (Exception excep) {
								}
							}

							// startPosition is not advanced on failure, so the next request asks
							// for the same page again.
							if (recipes.size() == 0) {
								footer.setVisibility(View.VISIBLE);
								footer.showNoData("\u5c06\u559c\u6b22\u7684\u83dc\u8c31\u7edf\u7edf\u6536\u85cf\u8d77\u6765\u5427");
							} else {
								footer.setVisibility(View.GONE);
							}

							listView.onRefreshComplete();
							listView.setRefreshable(true);
							adapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}

	/**
	 * Shows a progress dialog and asks the server to drop the recipe from favorites. Success
	 * removes it locally and passes it to FavorManager; failure only dismisses the dialog and
	 * shows a toast, leaving the list as it was.
	 */
	private void getCancelFavorite(final Recipe recipe) {

		try {
			Common.showProgress(getActivity(), false);
		} catch (Exception excep) {
		}

		Protocol getCancelFavorite = WebAPI.getCancelFavorite(getActivity(), UserInfo.getInstance(getActivity()).userid,
				recipe.cook_id);

		getCancelFavorite.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			public void onResult(Bean arg0) {

				handler.post(new Runnable() {
					public void run() {
						// Removal relies on Recipe equality, unlike the observer's cook_id match. It
						// runs on the UI thread, so the list never sees the adapter change unnotified.
						recipes.remove(recipe);
						Common.dismissProgress();

						try {
							Common.showToast(getActivity(), "\u53d6\u6d88\u6536\u85cf\u6210\u529f", Toast.LENGTH_SHORT);
						} catch (Exception e) {
						}

						if (recipes.size() == 0) {
							footer.setVisibility(View.VISIBLE);
							footer.showNoData("\u5c06\u559c\u6b22\u7684\u83dc\u8c31\u7edf\u7edf\u6536\u85cf\u8d77\u6765\u5427");
						}

						// 广播通知外部
						FavorManager.cancelFavorManager(recipe);
					}
				});
			}

			public void onException(final Exception e) {

				handler.post(new Runnable() {
					public void run() {
						Common.dismissProgress();

						try {
							if (e instanceof IOException) {
								Common.showToast(getActivity(), getString(R.string.IOExceptionPoint),
										Toast.LENGTH_SHORT);
							} else {
								Common.showToast(getActivity(), "\u53d6\u6d88\u6536\u85cf\u5931\u8d25", Toast.LENGTH_SHORT);
							}
						} catch (Exception excep) {
						}
					}
				});
			}
		});
	}

	/**
	 * Per-row cache kept as the row view's tag.
	 */
	public class ViewHolder {
		public TextView recipeMajor;
		public ImageViewHolder imgHolder;
		public ImageView recipeImage;
		public TextView recipeName;
	}

	public String getViewTitle() {
		return "\u6536\u85cf";
	}

	/**
	 * Empties the list and redraws. startPosition is left as it is, so a later request continues
	 * from the old offset.
	 */
	public void free() {

		recipes.clear();
		adapter.notifyDataSetChanged();
	}

	public void reset() {

		recipes.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * request(true) replaces the list with the first page once that page arrives.
	 */
	public void refresh() {

		startPosition = 0;
		request(true);
	}

	/**
	 * Unregisters both observers so the managers stop calling into this fragment after it is
	 * destroyed.
	 */
	public void onDestroy() {
		super.onDestroy();

		recipes.clear();

		FavorManager.removeObserver(observer);
		BackFavorManager.removeObserver(backObserver);
	}

	public void onResume() {
		super.onResume();

		// An empty list shows the no-data footer on resume, including for a user who is not logged
		// in, for whom request never runs.
		if (recipes.size() == 0) {
			footer.setVisibility(View.VISIBLE);
			footer.showNoData("\u5c06\u559c\u6b22\u7684\u83dc\u8c31\u7edf\u7edf\u6536\u85cf\u8d77\u6765\u5427");
		}
	}

}
