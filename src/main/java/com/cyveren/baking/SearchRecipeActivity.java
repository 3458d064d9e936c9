/*
 * Shows paged search results for a keyword passed in the intent, loading PAGE_SIZE recipes at a
 * time and appending them to one list. requestRecipe is the only loader: onCreate calls it once,
 * then the scroll listener or a tap on the footer calls it again. Responses are posted through
 * handler to the main thread, where they are appended to recipes, advance startPosition and set
 * the footer state. The scroll listener's flag is cleared before each request and set again only
 * after a full page, so scrolling starts no new load while one is pending, and a short page ends
 * paging.
 */
package com.cyveren.baking;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.widget.AutoLoadListScrollListener;
import com.cyveren.widget.NetWorkView;
import com.cyveren.widget.TitleBar;

import java.io.IOException;
import java.util.ArrayList;

public class SearchRecipeActivity extends BaseActivity{
	public BaseAdapter adapter;
	public ListView listView;
	public final int PAGE_SIZE = 10;
	/**
	 * Offset of the next page. It grows by PAGE_SIZE on every response, whatever the count
	 * returned, so after two full pages it is 20.
	 */
	public int startPosition = 0;
	
	private String query = "";
	/**
	 * Fixed tag sent with every search alongside the keyword.
	 */
	private String tag = "烘焙";
	protected ArrayList<RecipeList.Recipe> recipes = new ArrayList<RecipeList.Recipe>();
	private AutoLoadListScrollListener scrollListener;
	public NetWorkView footer;
	/**
	 * Passed to WebAPI on every request and never changed here, so it stays false.
	 */
	private boolean forceRequest = false;
	
	/**
	 * Created during field initialisation on the main thread, so posted runnables run where views
	 * and recipes may be touched.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_search_recipe);
		
		Bundle bundle = getIntent().getExtras();
		// The keyword is optional; without it query keeps its initial value and the title shows
		// that.
		if(bundle.containsKey("keyword")){
			query = bundle.getString("keyword");
		}
		
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		
		TextView titleText = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		titleText.setText(query);
		titleBar.addCenterView(titleText);
		
		// initUI must run first because requestRecipe uses listView, footer and scrollListener.
		initUI();
		requestRecipe();
	}

	private void initUI() {
		
		// Only getCount and getView carry data; the item click listener reads recipes by position
		// itself.
		adapter = new BaseAdapter(){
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
				ViewHolder holder = null;
				// A recycled row already carries its ViewHolder as its tag, so views are looked up
				// only once per inflated row.
				if(convertView != null){
					holder = (ViewHolder)convertView.getTag();
				}else{
					holder = new ViewHolder();
					convertView = View.inflate(getApplicationContext(), R.layout.v_recipe_list_item, null);
					holder.recipeImage = (ImageView)convertView.findViewById(R.id.recipe_listitem_img);
					holder.recipeName = (TextView)convertView.findViewById(R.id.recipe_listitem_name);
					holder.materialText = (TextView)convertView.findViewById(R.id.recipe_listitem_major);
					holder.holder = new ImageViewHolder(getApplicationContext());
					convertView.setTag(holder);
				}
				RecipeList.Recipe recipe = recipes.get(position);
				holder.recipeName.setText(recipe.title);
				// Joins the major text with the trimmed minor text and adds no separator between
				// them.
				holder.materialText.setText(new StringBuilder().append(recipe.getMajorToString()).append(recipe.getMinorToString().trim()).toString());
				holder.holder.request(holder.recipeImage, R.drawable.image_default_color, recipe.thumb_path);
				return convertView;
			}
			
		};
		
		scrollListener =  new AutoLoadListScrollListener() {
			@Override
			public void request() {
				requestRecipe();
			}
		};
		footer = (NetWorkView) View.inflate(getApplicationContext(), R.layout.v_net_work_view, null);
		footer.showProgress();
		footer.setNetWorkViewClickListener(new NetWorkView.NetWorkViewClickListener() {
			
			@Override
			public void onClick(View v) {
				requestRecipe();
			}
		});
		
		listView = (ListView)findViewById(R.id.listview);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		listView.setOnScrollListener(scrollListener);
		// The footer is added before setAdapter, which older ListView versions require.
		listView.addFooterView(footer);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(), RecipeDetailActivity.class);
				// Rows come before the footer, so a recipe row's position is its index in recipes.
				intent.putExtra("recipe" , recipes.get(position));
				startActivity(intent);
			}
		});
	}
	
	public class ViewHolder{
		private ImageView recipeImage;
		private TextView recipeName;
		private TextView materialText;
		private ImageViewHolder holder;
	}
	
	private void requestRecipe(){
		// The footer is removed after the last page or an error, so it is re-added here to show
		// progress again.
		if(listView.getFooterViewsCount() == 0){
			listView.addFooterView(footer);
		}
		footer.showProgress();
		// Stops scroll-triggered loads until this response says a full page arrived.
		scrollListener.setFlag(false);
		
		Protocol pro  = WebAPI.getSearchRecipes(getApplicationContext(), forceRequest, query, tag, startPosition, PAGE_SIZE);
		pro.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.class) {
			
			@Override
			public void onResult(final Bean bean) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						RecipeList result = (RecipeList)bean;
						recipes.addAll(result.recipes);
						startPosition += PAGE_SIZE;
						// A full page may mean more results. For example, 10 results show the
						// load-more footer and re-enable scrolling; 4 results after 10 already
						// loaded remove the footer; 0 results with none loaded show the no-data
						// message.
						if(!(result.recipes.size() == PAGE_SIZE)){
							if(recipes.size() == 0){
								footer.showNoData("没有找到符合条件的食材或菜谱");
							}else{
								listView.removeFooterView(footer);
							}
						}else{
							footer.showMoreItem();
							scrollListener.setFlag(true);
						}
						adapter.notifyDataSetChanged();
					}
				});
				
			}
			
			@Override
			public void onException(final Exception e) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						// Only IO failures raise a toast. In every failure the scroll flag stays
						// cleared, so paging stops until a new request.
						if (e instanceof IOException) {
							Common.showToast(context, getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
						}
						if(recipes.size() == 0){
							footer.showNoData("没有找到符合条件的食材或菜谱");
						}else{
							listView.removeFooterView(footer);
						}
					}
				});
			}
		});
		
		
		
	}
}
