/*
 * Pages through recipes from a tag search on WebAPI, PAGE_SIZE at a time, and shows them in a
 * pull-to-refresh list with a footer for loading, more and no-data states. startPosition moves by
 * PAGE_SIZE on each result; pull-to-refresh and refreshOrder start again at 0 and replace the
 * list. Request callbacks are posted to a Handler before they touch recipes or views. HomeFragment
 * sets the order through setArgument before the view exists, and query and orderType are saved
 * with the instance state.
 */
package com.cyveren.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.baking.R;
import com.cyveren.baking.RecipeDetailActivity;
import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;
import com.cyveren.widget.NetWorkView;
import com.cyveren.widget.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

public class HomePageRecipeFragment extends Fragment {

    /**
     * Search term sent with each request; replaced from saved state when the fragment is
     * recreated.
     */
    private String query = "烘焙";
    private View root;

    /**
     * Order code sent to WebAPI; HomeFragment passes 0 for hot and 1 for time.
     */
    private int orderType;

    public PullToRefreshListView listView;

    public NetWorkView footer;

    public BaseAdapter adapter;

    /**
     * Rows asked for per request, and the step by which startPosition moves.
     */
    private final int PAGE_SIZE = 10;

    private AutoLoadListScrollListener scrollListener;

    private PullToRefreshListView.OnRefreshListener refreshListener;

    /**
     * Offset of the next page; after two full pages it is 20.
     */
    private int startPosition = 0;

    /**
     * Set true by pull-to-refresh and passed to WebAPI on that request and every later one.
     */
    private boolean forceRequest = false;

    public ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();

    /**
     * Bound to the thread that builds the fragment; results are posted through it so list and
     * views change there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation nothing is saved, so query keeps its default and orderType keeps the
        // value given by setArgument.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("query");
            orderType = savedInstanceState.getInt("orderType",0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", query);
        outState.putInt("orderType", orderType);
    }
    
    /**
     * Must be called before onViewCreated for the first request to use this order.
     */
    public void setArgument(int order) {
    	orderType = order;
    }

    public class ViewHolder {

        private TextView recipeName;

        private TextView materialText;

        private ImageView recipeImage;

        private ImageViewHolder holder;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	root = inflater.inflate(R.layout.f_home_page_recipe, null);
        // MATCH_PARENT is set by hand because the view was inflated with no parent.
        root.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        init();
        // The first page loads at once; no reset is needed as the list is still empty.
        request(false);
    }

    private void init() {

        adapter = new BaseAdapter() {

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return recipes == null ? 0 : recipes.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder viewHolder;
                if (convertView != null) {
                    viewHolder = (ViewHolder) convertView.getTag();
                } else {
                    viewHolder = new ViewHolder();
                    convertView = View.inflate(getActivity().getApplicationContext(), R.layout.v_recipe_list_item, null);
                    viewHolder.recipeImage = (ImageView) convertView.findViewById(R.id.recipe_listitem_img);
                    viewHolder.recipeName = ((TextView) convertView.findViewById(R.id.recipe_listitem_name));
                    viewHolder.materialText = ((TextView) convertView.findViewById(R.id.recipe_listitem_major));

                    viewHolder.holder = new ImageViewHolder(getActivity().getApplicationContext());
                    convertView.setTag(viewHolder);
                }
                RecipeList.Recipe recipe = recipes.get(position);
                viewHolder.recipeName.setText(recipe.title);
                // Row subtitle: the major ingredient text followed straight by the trimmed minor
                // text, with no separator.
                viewHolder.materialText.setText(new StringBuilder(String.valueOf(recipe.getMajorToString())).append(recipe.getMinorToString().trim()).toString());
                // Each row's ImageViewHolder loads the thumbnail into the image view, with the
                // default drawable as placeholder.
                viewHolder.holder.request(viewHolder.recipeImage, R.drawable.image_default_color, recipe.thumb_path);
                
                return convertView;
            }
        };

        // AutoLoadListScrollListener calls request() to fetch the next page; setFlag controls when
        // it may. Each scroll also closes the home screen's order popup.
        scrollListener = new AutoLoadListScrollListener() {

            @Override
            public void request() {
                HomePageRecipeFragment.this.request(false);

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            	super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            	// Looks up the fragment at R.id.recipe_fragment and casts it to HomeFragment, so
            	// the home fragment must sit under that id.
            	HomeFragment fragment = (HomeFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.recipe_fragment);
            	fragment.hidePopupView();
            }

        };

        // Footer row that shows progress, a more-items state or a no-data message; a tap on it
        // asks for the next page.
        footer = (NetWorkView) View.inflate(getActivity().getApplicationContext(), R.layout.v_net_work_view, null);
        footer.showProgress();

        footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {

            @Override
            public void onClick(View v) {
                request(false);
            }
        });

        refreshListener = new PullToRefreshListView.OnRefreshListener() {

            // Pull-to-refresh starts from offset 0, asks WebAPI to force the request and replaces
            // the list when the result arrives.
            @Override
            public void onRefresh() {
                startPosition = 0;
                forceRequest = true;
                request(true);
            }
        };

        listView = (PullToRefreshListView) root.findViewById(R.id.recipe_listview);
        listView.setAutoLoadListScrollListener(scrollListener);
        listView.setOnRefreshListener(refreshListener);
        listView.addFooterView(footer);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Intent it = new Intent(getActivity().getApplicationContext(), RecipeDetailActivity.class);
                // position counts the header rows of the pull-to-refresh list, so they are
                // subtracted; with one header a tap at position 1 opens recipes[0].
                it.putExtra("recipe", recipes.get(position-listView.getHeaderViewsCount()));
                getActivity().startActivity(it);
            }
        });

    }

    private void request(final boolean isReset) {

        // An earlier failure may have removed the footer, so it is added back before it shows
        // progress.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footer);
        }

        footer.showProgress();
        // Auto-loading is held off while this request runs; only a full page turns it back on.
        scrollListener.setFlag(false);
        Protocol pro = WebAPI.getTagSearchRecipes(getActivity().getApplicationContext(), forceRequest, query, orderType, startPosition, PAGE_SIZE);
        pro.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {

            @Override
            public void onResult(final Bean bean) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // On a reset the old rows are cleared only when new ones arrive, so they
                        // stay on screen until then.
                        if (isReset) {
                            recipes.clear();
                        }

                        RecipeList result = (RecipeList) bean;
                        recipes.addAll(result.recipes);
                        // Moves by PAGE_SIZE whatever the page held; after a short page
                        // auto-loading stays off, so no further page is asked for.
                        startPosition += PAGE_SIZE;

                        // A short page means there is nothing more to load
                        if (result.recipes.size() != PAGE_SIZE) {
                            // Nothing loaded at all shows the no-data message; otherwise the
                            // footer is hidden under the last row.
                            if (recipes.size() == 0) {
                                footer.showNoData("没有找到符合条件的食材或菜谱");
                            } else {
                                footer.setVisibility(View.GONE);
                            }
                        } else {
                            footer.setVisibility(View.VISIBLE);
                            footer.showMoreItem();
                            scrollListener.setFlag(true);
                        }

                        // Ends the pull animation and allows pulling again.
                        listView.onRefreshComplete();
                        listView.setRefreshable(true);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onException(final Exception e) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Only IO failures get a toast; the call is wrapped because getActivity
                        // and getString fail once the fragment is detached.
                        if (e instanceof IOException) {
                            try {
                                Common.showToast(getActivity(), getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
                            } catch (Exception ex) {

                            }
                        }
                        // With no rows the no-data message stays; otherwise the footer is removed,
                        // and the next request adds it back. Auto-loading stays off in both cases.
                        if (recipes.size() == 0) {
                            footer.showNoData("没有找到符合条件的食材或菜谱");
                        } else {
                            listView.removeFooterView(footer);
                        }
                        listView.onRefreshComplete();
                        listView.setRefreshable(true);
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        });
    }

    public void refreshOrder(int order) {
    	// Acts only on a change: switching from time (1) to hot (0) clears the rows at once,
    	// resets the offset to 0 and loads the first page; choosing the current order does
    	// nothing.
    	if (orderType != order) {
            orderType=order;
            startPosition = 0;
            recipes.clear();
            adapter.notifyDataSetChanged();
            request(true);
        }
    }

}
