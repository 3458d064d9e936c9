/*
 * Shows one recipe in a list whose header holds the photo, name, author, story and two ingredient
 * tables, whose rows are the cooking steps, and whose footer holds the tips and the recent
 * comments. onCreate reads the recipe or its id from the intent and builds the views in initUI. It
 * shows a passed recipe at once, and requestRecipe then replaces it with the server copy and runs
 * showRecipe again. The field recipe is the shared state: the adapter, the step taps and the
 * tool-bar actions read it, and each does nothing or counts zero while it is null. The favourite
 * and shopping-list flags are repainted on the tool bar after each change.
 */
package com.cyveren.baking;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.CommentList.Comment;
import com.cyveren.recipe.bean.RecipeList;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.recipeframe.common.FavorManager;
import com.cyveren.recipeframe.common.SystemSetting;
import com.cyveren.recipeframe.repository.IngredientsListRespository;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.widget.RecipeToolBar;
import com.cyveren.widget.ShareWidget;
import com.cyveren.widget.TitleBar;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 菜谱详情<br>
 * Started with the extra "recipe" (a Recipe) or "recipe_id" (a String, from the push service), and
 * optionally "recipe_like_state" (1 when the recipe is already a favourite). The recipe is shown at
 * once when given and then refreshed from the server.
 */
public class RecipeDetailActivity extends BaseActivity {

	/**
	 * Text sizes in sp for the small, middle, large and largest buttons of the popup.
	 */
	private static final int[] TEXT_SIZES = { 14, 16, 18, 20 };

	/**
	 * Null until a Recipe extra or the server reply arrives; each successful reply replaces it
	 * with a new object.
	 */
	private Recipe recipe;
	/**
	 * Taken from recipe.cook_id or parsed from the push extra; it stays 0 when the bundle has
	 * neither key. It is the id sent to the server and to the comment page.
	 */
	private int recipeId;
	/**
	 * 1 marks a favourite. favor() keeps it in step with isFavored, so that a later showRecipe
	 * does not turn a favourite the user just added back off.
	 */
	private int likeState;
	private boolean isFavored;
	/**
	 * Set in showRecipe by looking the recipe up in the shopping-list repository, and flipped by
	 * shopping().
	 */
	private boolean isInShoppingList;

	private ListView listView;
	private BaseAdapter adapter;
	private RecipeToolBar toolBar;
	private ShareWidget shareWidget;
	/**
	 * Built on the first tap of the text-size button and reused after that; free() dismisses it.
	 */
	private PopupWindow textSizePopup;
	private ImageViewHolder imageViewHolder;

	private ImageView pic;
	private TextView name;
	private TextView author;
	private TextView description;
	private LinearLayout majorTable;
	private LinearLayout minorTable;

	private TextView tips;
	/**
	 * Hidden by showRecipe when the recipe has no recent comments.
	 */
	private View commentLayout;
	private LinearLayout commentContainer;
	private TextView commentListText;
	/**
	 * Visible while requestRecipe waits for the server.
	 */
	private View progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_recipe_detail);
		TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
		titleBar.showBackView(context);
		TextView titleText = (TextView) View.inflate(getApplicationContext(), R.layout.v_title_text, null);
		titleText.setText("菜谱详情");
		titleBar.addCenterView(titleText);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("recipe")) {
				recipe = (Recipe) bundle.getSerializable("recipe");
				recipeId = recipe.cook_id;
			} else if (bundle.containsKey("recipe_id")) {
				// The push service sends the id as a String.
				recipeId = Integer.parseInt(bundle.getString("recipe_id"));
			}
			// getInt gives 0 when the extra is absent, so the favourite state then comes only from
			// the recipe's collect_status.
			likeState = bundle.getInt("recipe_like_state");
		}
		// Must exist before initUI and showRecipe, because the adapter and the header load their
		// images through it.
		imageViewHolder = new ImageViewHolder(getApplicationContext());
		initUI();
		// A passed recipe is drawn at once; requestRecipe then refreshes it, or loads it for the
		// first time when only an id was given.
		if (recipe != null) {
			showRecipe();
		}
		requestRecipe();
	}

	private void initUI() {
		// The header and footer are inflated once, and their child views are kept in fields so
		// that showRecipe can refill them on every refresh.
		View header = View.inflate(getApplicationContext(), R.layout.v_recipe_header, null);
		pic = (ImageView) header.findViewById(R.id.recipe_pic);
		name = (TextView) header.findViewById(R.id.recipe_name);
		author = (TextView) header.findViewById(R.id.recipe_author);
		description = (TextView) header.findViewById(R.id.recipe_description);
		majorTable = (LinearLayout) header.findViewById(R.id.recipe_major_table);
		minorTable = (LinearLayout) header.findViewById(R.id.recipe_minor_table);

		View footer = View.inflate(getApplicationContext(), R.layout.v_recipe_footer, null);
		tips = (TextView) footer.findViewById(R.id.recipe_tips);
		commentLayout = footer.findViewById(R.id.recipe_comment_layout);
		commentContainer = (LinearLayout) footer.findViewById(R.id.comment_list_container_first);
		commentListText = (TextView) footer.findViewById(R.id.comment_list_text);
		progress = footer.findViewById(R.id.recipe_comment_list_progress);
		// One listener is shared by the reply button and the all-comments button; the comment rows
		// open the same page.
		View.OnClickListener commentClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openComments();
			}
		};
		footer.findViewById(R.id.comment_reply_submit_layout).setOnClickListener(commentClick);
		footer.findViewById(R.id.comment_list_btn_layout).setOnClickListener(commentClick);

		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Counts only the steps, because the ListView counts the header and footer itself
				// around this adapter.
				return recipe == null ? 0 : recipe.steps.size();
			}

			@Override
			public Object getItem(int position) {
				// No item or id is needed, since the click listener works from the position alone.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
				// A recycled row carries its ViewHolder in its tag, so its views are not looked up
				// again.
				if (convertView != null) {
					holder = (ViewHolder) convertView.getTag();
				} else {
					holder = new ViewHolder();
					convertView = View.inflate(getApplicationContext(), R.layout.v_recipe_steps, null);
					holder.content = (TextView) convertView.findViewById(R.id.recipe_step_content);
					holder.image = (ImageView) convertView.findViewById(R.id.recipe_step_image);
					convertView.setTag(holder);
				}
				RecipeList.RecipeStep step = recipe.steps.get(position);
				holder.content.setText(step.content);
				// The size is applied on each bind, so a size picked in the popup reaches the rows
				// when notifyDataSetChanged binds them again.
				applyTextSize(holder.content);
				// A recycled row may have had its image hidden, so VISIBLE is set again whenever
				// the step has a thumb.
				if (Tools.isEmptyString(step.thumb)) {
					holder.image.setVisibility(View.GONE);
				} else {
					holder.image.setVisibility(View.VISIBLE);
					imageViewHolder.request(holder.image, R.drawable.image_default_color, step.thumb);
				}
				return convertView;
			}
		};

		listView = (ListView) findViewById(R.id.listview);
		// Passing false makes the header and footer unselectable, so item clicks come only from
		// step rows.
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include the header: with one header, the first step arrives as
				// position 1 and becomes index 0.
				openStep(position - listView.getHeaderViewsCount());
			}
		});

		findViewById(R.id.recipe_hide_text_size).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTextSizePopup(v);
			}
		});

		shareWidget = (ShareWidget) findViewById(R.id.share_widget);
		toolBar = (RecipeToolBar) findViewById(R.id.tool_bar);
		toolBar.setOnClickListener(new RecipeToolBar.OnClickListener() {

			@Override
			public void onBack(View v) {
				finish();
			}

			@Override
			public void onFavorClick(View v) {
				if (recipe != null) {
					favor();
				}
			}

			@Override
			public void onShoppingClick(View v) {
				if (recipe != null) {
					shopping();
				}
			}

			@Override
			public void onShareClick(View v) {
				if (recipe == null) {
					return;
				}
				// The share button toggles the widget, and it is given the current recipe each
				// time it opens.
				if (shareWidget.getVisibility() == View.VISIBLE) {
					shareWidget.hide();
				} else {
					shareWidget.setActivity(RecipeDetailActivity.this);
					shareWidget.setDataBean(recipe);
					shareWidget.show();
				}
			}
		});
	}

	/**
	 * Fills the header, the steps and the footer from recipe, and the tool bar from the favourite
	 * and shopping-list states.
	 */
	private void showRecipe() {
		// showRecipe may run twice, once for the passed copy and once for the server copy, so
		// every container it fills is cleared first.
		imageViewHolder.request(pic, R.drawable.image_default_color, recipe.photo_path);
		name.setText(recipe.title);
		author.setText(recipe.author);
		description.setText(recipe.cookstory);
		fillTable(majorTable, recipe.major);
		fillTable(minorTable, recipe.minor);

		tips.setText(recipe.tips);
		applyTextSize(tips);
		commentContainer.removeAllViews();
		for (Comment comment : recipe.recents) {
			commentContainer.addView(buildCommentRow(comment));
		}
		// When there are no recent comments the section is hidden; when comments_count is 0 the
		// link keeps its layout text.
		commentLayout.setVisibility(recipe.recents.size() == 0 ? View.GONE : View.VISIBLE);
		if (recipe.comments_count > 0) {
			commentListText.setText("查看全部" + recipe.comments_count + "条评论");
		}
		// Binds the step rows again from the new recipe.
		adapter.notifyDataSetChanged();

		// Either source marks a favourite: a caller that passed recipe_like_state 1 wins even if
		// the server's collect_status is 0.
		isFavored = likeState == 1 || recipe.collect_status == 1;
		isInShoppingList = IngredientsListRespository.getInstance(getApplicationContext()).getRecipe(
				recipe.cook_id) != null;
		toolBar.initBackground(isFavored, isInShoppingList);
	}

	/**
	 * Two ingredients per row: title on the name view, note on the amount view.
	 */
	private void fillTable(LinearLayout table, ArrayList<RecipeList.Major> majors) {
		table.removeAllViews();
		// Two ingredients go in each row. With 5 ingredients i runs 0, 2, 4, giving rows (0,1),
		// (2,3) and (4), and the right side of the last row keeps its layout text.
		for (int i = 0; i < majors.size(); i += 2) {
			View row = View.inflate(getApplicationContext(), R.layout.v_recipe_material_table, null);
			((TextView) row.findViewById(R.id.recipe_table_left_item_name)).setText(majors.get(i).title);
			((TextView) row.findViewById(R.id.recipe_table_left_item_amount)).setText(majors.get(i).note);
			if (i + 1 < majors.size()) {
				((TextView) row.findViewById(R.id.recipe_table_right_item_name)).setText(majors.get(i + 1).title);
				((TextView) row.findViewById(R.id.recipe_table_right_item_amount)).setText(majors.get(i + 1).note);
			}
			table.addView(row);
		}
	}

	private View buildCommentRow(Comment comment) {
		View row = View.inflate(getApplicationContext(), R.layout.v_recipe_footer_comment_list_item, null);
		ImageView photo = (ImageView) row.findViewById(R.id.user_photo);
		ImageView mark = (ImageView) row.findViewById(R.id.user_photo_img_mark);
		if (!Tools.isEmptyString(comment.user_photo)) {
			imageViewHolder.request(photo, R.drawable.image_default_color, comment.user_photo);
		} else {
			photo.setImageResource(R.drawable.default_user_photo);
		}
		// author_verified 1 shows the personal mark, 2 the business mark, and any other value
		// hides the mark.
		if (comment.author_verified == 1) {
			mark.setImageResource(R.drawable.presonal_mark_big);
		} else if (comment.author_verified == 2) {
			mark.setImageResource(R.drawable.business_mark_big);
		} else {
			mark.setVisibility(View.GONE);
		}
		// An empty nick, or the text "null", becomes 游客. This is written into the comment object
		// itself, so the recipe keeps the replacement.
		if (Tools.isEmptyString(comment.author_nick) || comment.author_nick.equals("null")) {
			comment.author_nick = "游客";
		}
		((TextView) row.findViewById(R.id.comment_nick)).setText(comment.author_nick);
		((TextView) row.findViewById(R.id.comment_content)).setText(Common.getBoldSpan(comment.content));
		((TextView) row.findViewById(R.id.comment_date)).setText(Common.getRelativeTime(comment.time));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openComments();
			}
		});
		return row;
	}

	/**
	 * Loads the full recipe. With only an id from the push service this is how the recipe is
	 * loaded at all, so a failure then closes the screen.
	 */
	private void requestRecipe() {
		progress.setVisibility(View.VISIBLE);
		UserInfo user = UserInfo.getInstance(getApplicationContext());
		// When the user is logged out, "0" is sent as the user id.
		Protocol p = WebAPI.getRecipeDetail(getApplicationContext(), recipeId, user.hasLogin() ? user.userid : "0");
		p.startTrans(new Protocol.OnJsonProtocolResult(RecipeList.Recipe.class) {
			@Override
			public void onResult(final Bean b) {
				// Views are only touched inside runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						recipe = (Recipe) b;
						showRecipe();
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						// A network error always shows a toast, but other errors show one only
						// when nothing is on screen, so a failed refresh of a passed recipe stays
						// silent.
						if (e instanceof IOException) {
							Common.showToast(context, getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
						} else if (recipe == null) {
							Common.showToast(context, "获取菜谱失败", Toast.LENGTH_SHORT);
						}
						// The screen closes only when there is no recipe to show.
						if (recipe == null) {
							finish();
						}
					}
				});
			}
		});
	}

	/**
	 * Opens the step pages. They skip steps without text, so the page index counts only the
	 * steps with text before the tapped one.
	 */
	private void openStep(int index) {
		if (recipe == null || index < 0 || index >= recipe.steps.size()) {
			return;
		}
		// Counts the steps with text before the tapped step. For contents "mix", "", "bake",
		// tapping index 2 gives page 1.
		int page = 0;
		for (int i = 0; i < index; i++) {
			String content = recipe.steps.get(i).content;
			if (content != null && !Tools.isEmptyString(content.trim())) {
				page++;
			}
		}
		Intent intent = new Intent(getApplicationContext(), RecipeStepActivity.class);
		intent.putExtra("recipe", recipe);
		intent.putExtra("postion", page);
		startActivity(intent);
	}

	private void openComments() {
		Intent intent = new Intent(getApplicationContext(), CommentActivity.class);
		// The id is always sent, and the recipe only once it has been loaded.
		intent.putExtra("recipe_id", recipeId);
		if (recipe != null) {
			intent.putExtra("recipe", recipe);
		}
		startActivity(intent);
	}

	/**
	 * Adds or removes the favourite on the server, then tells FavorManager and updates the bar.
	 */
	private void favor() {
		// A logged-out user is sent to the login page and no request is made.
		if (!UserInfo.getInstance(getApplicationContext()).hasLogin()) {
			Common.showToast(context, "登录后才能收藏菜谱", Toast.LENGTH_SHORT);
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			return;
		}
		// The state and the recipe are captured at tap time, so the reply acts on them even if a
		// refresh has replaced recipe in the meantime.
		final boolean cancel = isFavored;
		final Recipe favorRecipe = recipe;
		String userid = UserInfo.getInstance(getApplicationContext()).userid;
		Common.showProgress(this, false);
		Protocol p = cancel ? WebAPI.getCancelFavorite(getApplicationContext(), userid, favorRecipe.cook_id)
				: WebAPI.getSaveUserFavorite(getApplicationContext(), userid, favorRecipe.cook_id);
		p.startTrans(new Protocol.OnJsonProtocolResult(SimpleBean.class) {
			@Override
			public void onResult(Bean b) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
						// The flags change only when the server succeeds; a failure leaves the
						// tool bar as it was.
						isFavored = !cancel;
						likeState = isFavored ? 1 : 0;
						if (cancel) {
							Common.showToast(context, "已取消收藏", Toast.LENGTH_SHORT);
							FavorManager.cancelFavorManager(favorRecipe);
						} else {
							Common.showToast(context, "收藏成功", Toast.LENGTH_SHORT);
							FavorManager.successFavorManager(favorRecipe);
						}
						toolBar.initBackground(isFavored, isInShoppingList);
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Common.dismissProgress();
						// An IOException shows the network message, a WebAPIException shows the
						// server's message, and anything else shows a fixed text that depends on
						// the action.
						if (e instanceof IOException) {
							Common.showToast(context, getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
						} else if (e instanceof WebAPIException) {
							Common.showToast(context, e.getMessage(), Toast.LENGTH_SHORT);
						} else {
							Common.showToast(context, cancel ? "取消收藏失败" : "收藏失败", Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}

	/**
	 * Puts the recipe on the shopping list or takes it off. The list holds at most 50 recipes.
	 */
	private void shopping() {
		IngredientsListRespository repository = IngredientsListRespository.getInstance(getApplicationContext());
		// saveRecipe returns false when the list cannot take the recipe, which is shown as the
		// list-full toast.
		if (isInShoppingList) {
			repository.deleteRecipe(recipe);
			isInShoppingList = false;
			Common.showToast(context, "已从购物清单中删除", Toast.LENGTH_SHORT);
		} else if (repository.saveRecipe(recipe)) {
			isInShoppingList = true;
			Common.showToast(context, "已加入购物清单", Toast.LENGTH_SHORT);
		} else {
			Common.showToast(context, "购物清单已满，最多保存50个菜谱", Toast.LENGTH_SHORT);
		}
		// The bar is repainted after every branch, including the one where the list is full.
		toolBar.initBackground(isFavored, isInShoppingList);
	}

	private void showTextSizePopup(View anchor) {
		if (textSizePopup == null) {
			View popupView = View.inflate(getApplicationContext(), R.layout.v_popup_view_text_size, null);
			int[] buttons = { R.id.popup_size_small_btn, R.id.popup_size_middle_btn, R.id.popup_size_large_btn,
					R.id.popup_size_largest_btn };
			// Button i maps to TEXT_SIZES[i], so the largest button saves 20 sp.
			for (int i = 0; i < buttons.length; i++) {
				final int size = TEXT_SIZES[i];
				popupView.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The size is saved first, because applyTextSize and the step rows read it
						// back from SystemSetting.
						SystemSetting.getInstance(getApplicationContext()).setTextSize(size);
						applyTextSize(tips);
						adapter.notifyDataSetChanged();
						textSizePopup.dismiss();
					}
				});
			}
			// A focusable popup takes touches until it is dismissed.
			textSizePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// A background lets a touch outside the popup close it.
			textSizePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		textSizePopup.showAsDropDown(anchor);
	}

	/**
	 * The saved size is -1 until the user picks one; the layout's own size is kept then.
	 */
	private void applyTextSize(TextView textView) {
		int size = SystemSetting.getInstance(getApplicationContext()).getTextSize();
		if (size != -1) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
	}

	/**
	 * Holds the content and image views of one step row, kept in the row's tag.
	 */
	public class ViewHolder {
		private TextView content;
		private ImageView image;
	}

	@Override
	public void free() {
		// Called from onDestroy, so an open popup does not outlive the activity.
		if (textSizePopup != null) {
			textSizePopup.dismiss();
		}
	}
}
