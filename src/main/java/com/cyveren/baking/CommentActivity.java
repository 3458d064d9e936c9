/*
 * Shows a recipe's comments in a list that loads older pages as the user scrolls to the top, and
 * lets a logged-in user post, reply to or delete comments. Each page is reversed and inserted at
 * the front of commentLists, so rows read oldest at the top and newest at the bottom. Posting and
 * deleting finish in network callbacks and reach the list through the Handler, which appends or
 * removes the row and moves startPosition by one to keep the next page offset aligned.
 * replyComment sets currentComment and replyString, addComment strips the prefix and sends the
 * replied comment's ids, and a successful post clears currentComment.
 */
package com.cyveren.baking;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyveren.lib.net.Protocol;
import com.cyveren.lib.net.Protocol.OnJsonProtocolResult;
import com.cyveren.lib.util.ReflectionFactory;
import com.cyveren.lib.util.Tools;
import com.cyveren.lib.view.ImageViewHolder;
import com.cyveren.recipe.bean.CommentList;
import com.cyveren.recipe.bean.CommentList.Comment;
import com.cyveren.recipe.bean.RecipeList.Recipe;
import com.cyveren.recipeframe.WebAPI;
import com.cyveren.recipeframe.common.Common;
import com.cyveren.user.UserInfo;
import com.cyveren.webapi.bean.Bean;
import com.cyveren.webapi.bean.SimpleBean;
import com.cyveren.webapi.json.WebAPIException;
import com.cyveren.widget.NetWorkView;
import com.cyveren.widget.NetWorkView.NetWorkViewClickListener;
import com.cyveren.widget.TitleBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * 写评论 查看评论的页面
 */
public class CommentActivity extends BaseActivity {

	/**
	 * Sent with every list and post request; it stays 0 when the intent has no "recipe_id" extra.
	 */
	private int recipeId;
	private EditText editText;
	private ListView commentListView;
	/**
	 * Comment being replied to: set by replyComment and cleared after a post succeeds. While it is
	 * null, addComment sends zeros for the reply fields.
	 */
	private Comment currentComment;
	/**
	 * Count asked for per page; a page returning any other count is taken as the last one.
	 */
	private final int PAGE_SIZE = 20;
	/**
	 * Server offset of the next page. It grows by PAGE_SIZE after every successful load, whatever
	 * the page size, so 0, 20, 40 and so on, and by one for each comment posted here, less one for
	 * each deleted, as the server's newest-first list shifts by as many.
	 */
	private int startPosition = 0;
	private Recipe recipe;
	private NetWorkView header;
	private AutoLoadTopListScrollListener scrollListener;
	public ImageViewHolder imageViewHolder;
	/**
	 * Rows in display order, oldest at index 0. The adapter reads it by position, and the header
	 * view is not counted in it.
	 */
	public ArrayList<Comment> commentLists = new ArrayList<Comment>();
	private BaseAdapter baseAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_comment);
		TitleBar titlebar = (TitleBar) findViewById(R.id.title_bar);
		titlebar.showBackView(context);
		TextView titleText = (TextView) View.inflate(getApplicationContext(),
				R.layout.v_title_text, null);
		titleText.setText("所有评论");
		titlebar.addCenterView(titleText);
		editText = (EditText) findViewById(R.id.comment_input);
		commentListView = (ListView) findViewById(R.id.comment_container);
		Button submitBtn = (Button) findViewById(R.id.comment_commit);
		submitBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (UserInfo.getInstance(CommentActivity.this).hasLogin()) {
					addComment(currentComment);
				} else {
					Common.showToast(context, "登录后才能发表评论", Toast.LENGTH_SHORT);
					Intent intent = new Intent(getApplicationContext(),
							LoginActivity.class);
					startActivity(intent);
				}
				// Runs on both branches, so the keyboard closes whether the post starts or the
				// login screen opens.
				hideSoftInput();
			}
		});
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras, recipeId stays 0 and the request still goes out with it.
		if (bundle != null) {
			if (bundle.containsKey("recipe_id")) {
				recipeId = bundle.getInt("recipe_id");
			}
			if (bundle.containsKey("recipe")) {
				recipe = (Recipe) bundle.getSerializable("recipe");
			}
		}
		// Must come first: requestRecipeComment uses header, scrollListener and baseAdapter, which
		// initUI creates.
		initUI();
		requestRecipeComment();
	}

	private void initUI() {
		header = (NetWorkView) View.inflate(getApplicationContext(),
				R.layout.v_net_work_view, null);
		// The header starts as the "load more" item, and clicking it asks for the page at the
		// current startPosition.
		header.showMoreItem();
		// Added before the adapter is set, which older Android versions require for header views.
		commentListView.addHeaderView(header);
		header.setNetWorkViewClickListener(new NetWorkViewClickListener() {

			@Override
			public void onClick(View v) {
				requestRecipeComment();
			}
		});
		baseAdapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Position is counted without the header, because the list wraps this adapter
				// while a header is attached.
				final Comment comment = commentLists.get(position);
				ViewHolder viewHolder;
				// A recycled row brings its ViewHolder as its tag, so the view lookups run only
				// once per row view.
				if (convertView != null) {
					viewHolder = (ViewHolder) convertView.getTag();
				} else {
					viewHolder = new ViewHolder();
					convertView = View.inflate(getApplicationContext(),
							R.layout.v_comment_list_item, null);
					convertView.setTag(viewHolder);
					viewHolder.pic = (ImageView) convertView
							.findViewById(R.id.user_photo);
					viewHolder.picMark = (ImageView) convertView
							.findViewById(R.id.user_photo_img_mark);
					viewHolder.nick = (TextView) convertView
							.findViewById(R.id.comment_nick);
					viewHolder.content = (TextView) convertView
							.findViewById(R.id.comment_content);
					viewHolder.date = (TextView) convertView
							.findViewById(R.id.comment_date);
					viewHolder.holder = new ImageViewHolder(
							getApplicationContext());
				}
				if (!Tools.isEmptyString(comment.user_photo)) {
					viewHolder.holder.request(viewHolder.pic,
							R.drawable.image_default_color, comment.user_photo);
				} else {
					viewHolder.pic
							.setImageResource(R.drawable.default_user_photo);
				}
				// 0 hides the badge, 1 and 2 pick the personal or business badge; any other value
				// leaves the badge as the recycled view last had it.
				if (comment.author_verified == 0) {
					viewHolder.picMark.setVisibility(View.GONE);
				} else if (comment.author_verified == 1) {
					viewHolder.picMark.setVisibility(View.VISIBLE);
					viewHolder.picMark
							.setImageResource(R.drawable.presonal_mark_big);
				} else if (comment.author_verified == 2) {
					viewHolder.picMark.setVisibility(View.VISIBLE);
					viewHolder.picMark
							.setImageResource(R.drawable.business_mark_big);
				}

				// The guest label is written into the comment itself, so a later reply prefix
				// "@..." uses it too.
				if (Tools.isEmptyString(comment.author_nick)
						|| comment.author_nick.equals("null")) {
					comment.author_nick = "游客";
				}
				viewHolder.nick.setText(comment.author_nick);
				viewHolder.content
						.setText(Common.getBoldSpan(comment.content));
				viewHolder.date.setText(Common.getRelativeTime(comment.time));
				convertView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!UserInfo.getInstance(CommentActivity.this)
								.hasLogin()) {
							Common.showToast(context, "登录后才能发表评论", Toast.LENGTH_SHORT);
							Intent intent = new Intent(getApplicationContext(),
									LoginActivity.class);
							startActivity(intent);
						} else {
							replyComment(comment);
						}
					}
				});
				String[] menuItem;
				// The delete item appears only for the logged-in author, compared as strings:
				// userid "15" matches author_id 15.
				if (UserInfo.getInstance(CommentActivity.this).hasLogin()
						&& UserInfo
								.getInstance(CommentActivity.this).userid
								.equals(comment.author_id + "")) {
					menuItem = new String[] { "回复", "删除" };
					convertView
							.setOnLongClickListener(new OnCommentLongClickListener(
									comment, menuItem));
				} else {
					menuItem = new String[] { "回复" };
					convertView
							.setOnLongClickListener(new OnCommentLongClickListener(
									comment, menuItem));
				}

				return convertView;
			}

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
				return commentLists == null ? 0 : commentLists.size();
			}
		};
		commentListView.setAdapter(baseAdapter);
		scrollListener = new AutoLoadTopListScrollListener() {

			@Override
			public void request() {
				requestRecipeComment();
			}
		};
		commentListView.setOnScrollListener(scrollListener);
	}

	/**
	 * 获取评论列表
	 */
	@SuppressWarnings("deprecation")
	private void requestRecipeComment() {
		// The header is removed after the last page. Adding it back lets the progress state show
		// again on a further request.
		if (commentListView.getHeaderViewsCount() == 0) {
			commentListView.addHeaderView(header);
		}
		header.showProgress();
		// Turned off before the request so scroll callbacks near the top do not start a second
		// load while this one is in flight.
		scrollListener.setFlag(false);
		Protocol pro = WebAPI.getRecipeComment(getApplicationContext(),
				recipeId, startPosition, PAGE_SIZE);
		pro.startTrans(new OnJsonProtocolResult(CommentList.class) {

			@Override
			public void onResult(Bean b) {
				final CommentList commentList = (CommentList) b;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Within a page the newest row comes first. Reversing puts it last, and
						// inserting at 0 places the whole page above the rows already shown, which
						// are newer.
						Collections.reverse(commentList.comments);
						commentLists.addAll(0, commentList.comments);
						// A short page means nothing older remains: the header goes and
						// auto-loading stays off. Only a full page of 20 turns it back on.
						if (commentList.comments.size() != PAGE_SIZE) {
							commentListView.removeHeaderView(header);
						} else {
							header.showMoreItem();
							scrollListener.setFlag(true);
						}
						baseAdapter.notifyDataSetChanged();
						// Selecting by the number of new rows keeps the view near the rows that
						// were at the top before. Staying at the very top would fire another load
						// at once.
						commentListView.setSelection(commentList.comments.size());
						// Moves only after a success, so a failed page is asked for again at the
						// same offset.
						startPosition += PAGE_SIZE;
					}
				});
			}

			@Override
			public void onException(final Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (e instanceof IOException) {
							Common.showToast(context,
									getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
						}
						// Auto-loading stays off after a failure; the header is kept as "load
						// more", so clicking it retries the same page.
						if (commentLists == null) {
							commentLists = new ArrayList<CommentList.Comment>();
						}
						// Puts the header back to "load more" after the progress state shown when
						// the request began.
						header.showMoreItem();
						baseAdapter.notifyDataSetChanged();
					}
				});

			}
		});
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there and may
	 * touch the views and the list.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("ShowToast")
		public void handleMessage(android.os.Message msg) {
			// What 0 means: a comment was posted; obj is its local copy, added to commentLists
			// here on the main thread.
			if (msg.what == 0) {
				commentLists.add((Comment) msg.obj);
				// One newer row now sits at the front of the server list, so every older page
				// moves down by one.
				startPosition++;
				editText.setText("");
				currentComment=null;
				baseAdapter.notifyDataSetChanged();
				// The new comment is appended at the bottom, so the list scrolls to show it.
				commentListView.setSelection(commentLists.size() - 1);
				Common.dismissProgress();
				Common.showToast(context, "评论成功", Toast.LENGTH_SHORT);
			} else if (msg.what == 3) {
				// what 3: obj is the same instance the row was built from; remove finds it by
				// equals and takes out the first match.
				Comment deleteComment = (Comment) msg.obj;
				commentLists.remove(deleteComment);
				startPosition--;
				baseAdapter.notifyDataSetChanged();
				Common.dismissProgress();
				Common.showToast(context, "删除评论成功", Toast.LENGTH_SHORT);
			}

		};
	};
	private String replyString = "";

	/**
	 * 添加评论
	 * 
	 * @param comment
	 */
	private void addComment(Comment comment) {
		// The text keeping the prefix is used for the local copy of the comment, and the stripped
		// text is what the server receives.
		final String inputText = editText.getEditableText().toString();
		final String text=inputText.replace(replyString, "");
		// A box holding only the prefix or spaces counts as empty, so nothing is sent and the
		// keyboard reopens.
		if (Tools.isEmptyString(text.trim())) {
			Common.showToast(context, "请输入评论内容", Toast.LENGTH_SHORT);
			showSoftInput();
		} else {
			Common.showProgress(this, false);
			// Argument order: replied comment id, thread root id, recipe, type, text, user,
			// replied author. Replying to comment 7 with parentId 3 sends 7 and 3; replying to
			// top-level comment 7 (parentId 0) sends 7 and 7; a new comment sends 0 for both.
			Protocol p = WebAPI.getAddComment(getApplicationContext(),(comment == null ? 0
							: comment.id),
					(comment == null ? 0 : comment.parentId == 0 ? comment.id
							: comment.parentId), recipeId,
					(comment == null ? 0 : comment.type), text,
					UserInfo.getInstance(getApplicationContext()).userid,
					comment==null?0:comment.author_id);
			p.startTrans(new OnJsonProtocolResult(PostedComment.class) {
				@Override
				public void onResult(Bean b) {
					// The server's copy gives the id, parent and type; the rest is filled here.
					Comment tempComment = (Comment) b;
					tempComment.author_id = Integer.valueOf(UserInfo
							.getInstance(getApplicationContext()).userid);
					tempComment.author_nick = UserInfo.getInstance(
							getApplicationContext()).nick;
					tempComment.author_verified = UserInfo.getInstance(
							getApplicationContext()).verified;
					tempComment.content = inputText;
					// The local time of posting is shown until the list is loaded again from the
					// server.
					tempComment.time = DateFormat
							.format("yyyy-MM-dd HH:mm:ss",
									System.currentTimeMillis()).toString();
					tempComment.user_photo = UserInfo.getInstance(
							getApplicationContext()).userPhoto;
					// The handler adds it to the list and tells the adapter on the main thread.
					handler.sendMessage(Message.obtain(handler, 0, tempComment));
				}

				@Override
				public void onException(final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Common.dismissProgress();
							// An IOException shows the network text, a WebAPIException shows the
							// server's message, and anything else shows a generic failure.
							if (e instanceof IOException)
								Common.showToast(context,
										getString(R.string.IOExceptionPoint),
										Toast.LENGTH_SHORT);
							else if (e instanceof WebAPIException)
								Common.showToast(context, e.getMessage(), Toast.LENGTH_SHORT);
							else {
								Common.showToast(context, "评论失败", Toast.LENGTH_SHORT);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * 删除评论
	 */
	private void deleteComment(final Comment comment) {
		Common.showProgress(this, false);
		// The deleting user's id is sent with the comment id.
		Protocol protocol = WebAPI.getDeleteComment(context,
				UserInfo.getInstance(getApplicationContext()).userid,
				comment.id);
		protocol.startTrans(new OnJsonProtocolResult(SimpleBean.class) {

			@Override
			public void onResult(Bean b) {
				// The row is removed only after the server reports success.
				handler.sendMessage(Message.obtain(handler, 3, comment));
			}

			@Override
			public void onException(final Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Common.dismissProgress();
						if (e instanceof IOException) {
							Common.showToast(context,
									getString(R.string.IOExceptionPoint), Toast.LENGTH_SHORT);
						} else {
							Common.showToast(context, "删除评论失败", Toast.LENGTH_SHORT);
						}
					}
				});
			}
		});
	}

	/** Reply of a post: the comment as the server stored it, under result.comment. */
	public static class PostedComment extends Comment {
		private static final long serialVersionUID = 2954316817294838171L;

		@Override
		protected void onParseJson(JSONObject json) throws Exception {
			// Reads the comment from result.comment in the reply and fills this object's fields
			// from it by reflection.
			ReflectionFactory.fillProperty(json.getJSONObject("result").getJSONObject("comment"), this);
		}
	}

	/**
	 * Views of one row, cached in the row's tag, each row with its own image loader for the
	 * avatar.
	 */
	public class ViewHolder {
		private ImageView pic;
		private ImageView picMark;
		private TextView nick;
		private TextView content;
		private TextView date;
		private ImageViewHolder holder;
	}

	/**
	 * 回复
	 */
	private void replyComment(final Comment comment) {
		currentComment = comment;
		// Kept so addComment can strip it from the input again before sending.
		replyString = "@" + comment.author_nick + " ";
		editText.setText(replyString);
		// Puts the cursor after the prefix so the user types the reply text right after it.
		editText.setSelection(replyString.length());
		showSoftInput();
	}

	/**
	 * Dialog item 0 is always reply, and item 1 is delete, which is offered only for the user's
	 * own comments.
	 */
	private class OnCommentLongClickListener implements
			android.view.View.OnLongClickListener {

		public OnCommentLongClickListener(Comment comment, String[] menuItem) {
			this.comment = comment;
			this.menuItem = menuItem;
		}

		private Comment comment;
		private String[] menuItem;

		@Override
		public boolean onLongClick(View v) {
			new AlertDialog.Builder(CommentActivity.this).setTitle("")
					.setItems(menuItem, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								replyComment(comment);
							} else if (which == 1) {
								deleteComment(comment);
							}
						}
					}).show();
			// Returning true consumes the long press, so the row's click listener does not also
			// run.
			return true;
		}
	}

	@Override
	public void free() {
		// Empties the rows shared with the adapter.
		commentLists.clear();
	}

	/** 显示输入法 */
	private void showSoftInput() {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles, so if the keyboard is already showing, the call hides it.
		imm.toggleSoftInputFromWindow(editText.getWindowToken(), 0, 0);
	}

	/** 隐藏输入法 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * listview 滑动的监听事件
	 */
	public abstract class AutoLoadTopListScrollListener implements
			OnScrollListener {
		/**
		 * Set only by requestRecipeComment: off while a request runs and after the last page, on
		 * after a full page.
		 */
		private boolean flag_loadmore = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Fires when the header (index 0) or the oldest row is visible. Since onScroll is
			// called often, the flag is what keeps it to one request per page.
			if (firstVisibleItem < 2) {
				if (totalItemCount != 0 && flag_loadmore) {
					request();
				}
			}
		}

		public abstract void request();

		public void setFlag(boolean loadMore) {
			flag_loadmore = loadMore;
		}
	}
}
