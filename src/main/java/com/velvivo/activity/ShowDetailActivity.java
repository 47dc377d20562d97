/*
 * Shows one post in detail: a notice when the type extra is 2 or 3, otherwise a show, identified
 * by the relationId extra. The post is first looked up in the local greenDAO tables scoped to the
 * current user, with its share link, poster contact, replies and likes attached. If no local row
 * exists, it is fetched over REST and the result is handed back through mHandler. Both paths fill
 * the shared showDisplay, which display() renders. The like, reply and delete handlers update
 * showDisplay before their requests finish; like and reply undo that change if the request fails.
 */
package com.velvivo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.loopj.android.http.highversion.RequestParams;
import com.loopj.android.http.highversion.TextHttpResponseHandler;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.adapter.photoview.ImageDetailBean;
import com.velvivo.adapter.photoview.ImageGridAdapter;
import com.velvivo.adapter.photoview.ImagePagerActivity;
import com.velvivo.adapter.reply.LikeTextView;
import com.velvivo.adapter.reply.ReplyTextView;
import com.velvivo.bean.AttachmentDisplay;
import com.velvivo.bean.ShowDisplay;
import com.velvivo.cache.ContactsCache;
import com.velvivo.dao.Babyshow;
import com.velvivo.dao.BabyshowDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.Likes;
import com.velvivo.dao.LikesDao;
import com.velvivo.dao.Notice;
import com.velvivo.dao.NoticeDao;
import com.velvivo.dao.Reply;
import com.velvivo.dao.ReplyDao;
import com.velvivo.dao.Share;
import com.velvivo.dao.ShareDao;
import com.velvivo.net.RestClient;
import com.velvivo.util.DateUtils;
import com.velvivo.util.DensityUtil;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.ResponseJsonParseUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.view.ActionBarView;
import com.velvivo.view.CustomToast;
import com.velvivo.view.NoScrollGridView;
import com.velvivo.view.ReplyFaceRelativeLayout;
import com.velvivo.view.dialog.NoTitleDialog;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the loaded post in showDisplay and the reply target in atUserid/atUsername. The view
 * fields are bound in initView and initReplyBar before any handler can touch them.
 */
public class ShowDetailActivity extends BaseActivity {
	private ActionBarView titleBarView;
	private ImageView userIconIv;
	private TextView contentTv;
	private TextView hideContentTv;
	private TextView postUsernameTv;
	private TextView postTimeTv;
	private TextView likeCountTv;
	private TextView replyCountTv;

	private RelativeLayout toolbarLike;
	private RelativeLayout toolbarReply;
	private ImageView toolbarLikeIconIv;

	private Context context;
	private Context mContext;
	private NoScrollGridView imageGridView;

	private ShowDisplay showDisplay = new ShowDisplay();
	/**
	 * Id of the notice or show to display, from the intent extras. It stays 0 when the activity
	 * starts without extras.
	 */
	private long relationId;
	/**
	 * Selects both the layout and the data source: 2 and 3 mean a notice, anything else (including
	 * the default 0) means a show. It is also sent as the type of every like and reply posted from
	 * this screen.
	 */
	private int type;
	private ProgressDialogUtil progressDialogUtil;
	/**
	 * Read once when the activity object is constructed. Every "is this mine" check below compares
	 * against this cached value.
	 */
	private int userId = (int) VelvivoApp.getCurrentUserId();
	private LikesDao likesDao = VelvivoApp.getInstance().getDaoSession()
			.getLikesDao();
	private ReplyDao replyDao = VelvivoApp.getInstance().getDaoSession()
			.getReplyDao();
	private ReplyFaceRelativeLayout replyBar;
	private EditText etReply;
	private Button replySend;
	/**
	 * Message codes that the network callbacks post to mHandler. SCAN_OK renders and closes the
	 * progress dialog; SCAN_FAIL only closes it.
	 */
	private static final int SCAN_OK = 1;
	private static final int SCAN_FAIL = -1;
	private PopupWindow mPopupWindow;
	private View mPopView;
	private TextView cancel;
	private TextView tvDeleteReply;

	/**
	 * Set by a reply's delete action just before deleteReply() runs, which reads it back.
	 */
	private Long deleteReplyId;
	// 评论接口使用
	private int atUserid = 0;
	private String replyMessage = "";
	private String atUsername = "";
	private View rlLink;
	private TextView linkTitleTv;
	private ImageView markImageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		mContext = this;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			relationId = bundle.getLong("relationId");
			type = bundle.getInt("type");
		}
		// The layout must be chosen before initView runs, because initView looks up views inside
		// whichever layout was set here.
		if (type == 2 || type == 3) {
			setContentView(R.layout.activity_notice_detail);
		} else {
			setContentView(R.layout.activity_show_detail);
		}
		progressDialogUtil = new ProgressDialogUtil(context);

		// Order matters: the title bar and views must exist before initReplyBar. initView may call
		// display() synchronously, and its touch listener uses replyBar, which is only assigned in
		// initReplyBar.
		initTitleView();
		initView();
		initReplyBar();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	private void initTitleView() {
		titleBarView = (ActionBarView) findViewById(R.id.title_bar);
		titleBarView.setTitleText("详情");
		titleBarView.setLeft(R.drawable.back, R.string.back);
		titleBarView.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				back();
			}
		});
	}

	/**
	 * Binds the views, then loads the post. A local row is rendered immediately. Otherwise a
	 * progress dialog is shown and a GET request is made; its handler posts SCAN_OK or SCAN_FAIL
	 * so that rendering and dialog dismissal happen in mHandler. Any exception thrown while
	 * setting up is only reported to AVAnalytics.
	 */
	private void initView() {
		try {
			userIconIv = (ImageView) findViewById(R.id.post_usericon);
			contentTv = (TextView) findViewById(R.id.post_content);
			postUsernameTv = (TextView) findViewById(R.id.post_username);
			postTimeTv = (TextView) findViewById(R.id.post_time);
			likeCountTv = (TextView) findViewById(R.id.tv_like_count);
			replyCountTv = (TextView) findViewById(R.id.tv_comment_count);
			imageGridView = (NoScrollGridView) findViewById(R.id.image_grid_view);

			toolbarLike = (RelativeLayout) findViewById(R.id.toolbar_like);
			toolbarReply = (RelativeLayout) findViewById(R.id.toolbar_comment);
			toolbarLikeIconIv = (ImageView) findViewById(R.id.toolbar_icon_like);
			hideContentTv = (TextView) findViewById(R.id.hide_content);
			rlLink = findViewById(R.id.rl_link);
			linkTitleTv = (TextView) findViewById(R.id.link_title);
			markImageView = (ImageView) findViewById(R.id.mark);

			// Touching anywhere in the main view closes the reply input. Returning false lets the
			// touch still reach the child views.
			findViewById(R.id.main_view).setOnTouchListener(
					new View.OnTouchListener() {
						@Override
						public boolean onTouch(View view, MotionEvent arg1) {
							replyBar.hideReplyInput();
							return false;
						}
					});
			if (type == 3 || type == 2) {
				Notice notice = null;
				QueryBuilder<Notice> nqb = VelvivoApp.getInstance()
						.getDaoSession().getNoticeDao().queryBuilder();
				// The owner filter means a notice cached for a different logged-in user is not
				// reused. It falls through to the network instead.
				nqb.where(
						NoticeDao.Properties.Id.eq(relationId),
						NoticeDao.Properties.MemberOf.eq(VelvivoApp
								.getCurrentUser()));
				notice = nqb.unique();
				if (notice != null) {
					ShareDao shareDao = VelvivoApp.getInstance().getDaoSession()
							.getShareDao();
					// The share link is matched on the notice id and the activity's type. unique()
					// returns null when there is no share, which later hides the link row.
					Share s = shareDao.queryBuilder()
							.where(ShareDao.Properties.RelationId.eq(notice.getId()),
									ShareDao.Properties.Type.eq(type)).unique();
					notice.setShare(s);

					// When the poster is a known contact, the cached contact name and picture
					// replace the ones stored with the notice.
					Contacts c = ContactsCache.get(notice.getPostUserid()
							.intValue());
					if (c != null) {
						notice.setPostUsername(c.getRelationShow());
						notice.setPostUsericon(c.getPicture());
					}
					// Replies and likes come from their own local tables, not from the notice row.
					notice.setReplys(getReplys(type, relationId));
					notice.setLikes(getLikes(type, relationId));
					
					showDisplay = ShowDisplay.convertNotice(notice);
					display();
				} else {
					progressDialogUtil.startProgressDialog("加载中...");
					RestClient.get("/notice/" + relationId,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject noticeJSON) {
									// Only status 200 is parsed; any other success code counts as
									// a failure.
									switch (statusCode) {
									case 200:
										try {
											Notice noticeTemp = ResponseJsonParseUtil.parseNoticeObject(noticeJSON);
											// A null parse result means the post no longer exists.
											// The user is told it was deleted and the screen
											// closes without reaching mHandler.
											if (noticeTemp == null) {
												progressDialogUtil
														.stopProgressDialog();
												CustomToast
														.showToast(
																getApplicationContext(),
																"内容已被删除，无法查看");
												finish();
												return;
											}
											showDisplay = ShowDisplay
													.convertNotice(noticeTemp);
										} catch (Exception e) {
											AVAnalytics.onError(context, e.getMessage());
										}
										mHandler.sendEmptyMessage(SCAN_OK);
										break;
									default:
										Toast.makeText(getApplication(),
												"获取失败，请检查您的网络是否正常！",
												Toast.LENGTH_SHORT).show();
										mHandler.sendEmptyMessage(SCAN_FAIL);
									}
								}
	
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									Toast.makeText(getApplication(),
											"获取失败，请检查您的网络是否正常！",
											Toast.LENGTH_SHORT).show();
									mHandler.sendEmptyMessage(SCAN_FAIL);
								}
							});
				}
			} else {
				Babyshow babyshow = null;
				QueryBuilder<Babyshow> bqb = VelvivoApp.getInstance()
						.getDaoSession().getBabyshowDao().queryBuilder();
				bqb.where(
						BabyshowDao.Properties.Id.eq(relationId),
						BabyshowDao.Properties.MemberOf.eq(VelvivoApp
								.getCurrentUser()));
				babyshow = bqb.unique();
				if (babyshow != null) {
					ShareDao shareDao = VelvivoApp.getInstance().getDaoSession()
							.getShareDao();
					// Unlike the notice path, the share is matched on the show's own stored type
					// rather than the activity's type.
					Share s = shareDao
							.queryBuilder()
							.where(ShareDao.Properties.RelationId
									.eq(babyshow.getId()),
									ShareDao.Properties.Type.eq(babyshow
											.getType())).unique();
					babyshow.setShare(s);
					Contacts c = ContactsCache.get(babyshow.getPostUserid()
							.intValue());
					if (c != null) {
						babyshow.setPostUsername(c.getRelationShow());
						babyshow.setPostUsericon(c.getPicture());
					}
					// Replies and likes are looked up with the activity's type and the show's id.
					loadReplysAndLike(babyshow);
					showDisplay = ShowDisplay.convertBabyshow(babyshow);
					display();
				} else {
					progressDialogUtil.startProgressDialog("加载中...");
					// The show endpoint is versioned, while the notice endpoint above is not.
					RestClient.get("/v2/show/" + relationId,
							new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject babyshowJSON) {
									switch (statusCode) {
									case 200:
										try {
											Babyshow babyshowTemp = ResponseJsonParseUtil.parseBabyshowObject(babyshowJSON);
											if (babyshowTemp == null) {
												progressDialogUtil.stopProgressDialog();
												CustomToast.showToast(
														getApplicationContext(),
														"内容已被删除，无法查看");
												finish();
												return;
											}
											showDisplay = ShowDisplay.convertBabyshow(babyshowTemp);
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(getApplication(),
													"获取失败，请检查您的网络是否正常！",
													Toast.LENGTH_SHORT).show();
											mHandler.sendEmptyMessage(SCAN_FAIL);
											return;
										}
										mHandler.sendEmptyMessage(SCAN_OK);
										break;
									default:
										Toast.makeText(getApplication(),
												"获取失败，请检查您的网络是否正常！",
												Toast.LENGTH_SHORT).show();
										mHandler.sendEmptyMessage(SCAN_FAIL);
									}
								}
	
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									Toast.makeText(getApplication(),
											"获取失败，请检查您的网络是否正常！",
											Toast.LENGTH_SHORT).show();
									mHandler.sendEmptyMessage(SCAN_FAIL);
								}
	
								// Extra failure overloads cover responses that arrive as plain
								// text or as a JSON array. Each one shows the same toast and sends
								// SCAN_FAIL.
								@Override
								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									super.onFailure(statusCode, headers,
											responseString, throwable);
									Toast.makeText(getApplication(),
											"获取失败，请检查您的网络是否正常！",
											Toast.LENGTH_SHORT).show();
									mHandler.sendEmptyMessage(SCAN_FAIL);
								}
	
								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONArray errorResponse) {
									super.onFailure(statusCode, headers,
											throwable, errorResponse);
									Toast.makeText(getApplication(),
											"获取失败，请检查您的网络是否正常！",
											Toast.LENGTH_SHORT).show();
									mHandler.sendEmptyMessage(SCAN_FAIL);
								}
							});
				}
			}
		} catch(Exception e) {
			AVAnalytics.onError(mContext, e.getMessage());
		}
	}

	/**
	 * Replies owned by the current user for one post, oldest first and capped at 50 rows. The
	 * reply count shown comes from showDisplay and is not capped.
	 */
	private List<Reply> getReplys(int type, long relationId) {
		QueryBuilder<Reply> replyQb = replyDao.queryBuilder();
		replyQb.where(ReplyDao.Properties.MemberOf
				.eq(VelvivoApp.getCurrentUser()), ReplyDao.Properties.Type
				.eq(type), ReplyDao.Properties.RelationId.eq(relationId));
		replyQb.orderAsc(ReplyDao.Properties.ReplyTime);
		replyQb.limit(50);
		return replyQb.list();
	}

	/**
	 * Likes are fetched without a limit, oldest first.
	 */
	private List<Likes> getLikes(int type, long relationId) {
		QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
		likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp
				.getCurrentUser()), LikesDao.Properties.Type.eq(type),
				LikesDao.Properties.RelationId.eq(relationId));
		likesQb.orderAsc(LikesDao.Properties.LikeTime);
		return likesQb.list();
	}

	private Babyshow loadReplysAndLike(Babyshow babyshow) {
		babyshow.setReplys(getReplys(type, babyshow.getId()));
		babyshow.setLikes(getLikes(type, babyshow.getId()));
		return babyshow;
	}

	/**
	 * Renders showDisplay into the bound views and wires every click handler. It runs inside one
	 * try block, so an exception at any step skips all later steps, including the listener setup,
	 * and is only reported to AVAnalytics.
	 */
	private void display() {
		try {
			// An empty icon name falls back to the default avatar. Otherwise the name is appended
			// to the image host to form the full URL.
			if (!StringUtil.isEmptyOrCharNull(showDisplay.getPostUsericon())) {
				String imageUrl = "http://image.photoshare.example/"
						+ showDisplay.getPostUsericon();
				ImageLoader.getInstance().displayImage(imageUrl, userIconIv);
			} else {
				userIconIv.setImageResource(R.drawable.avatar_default);
			}
			postUsernameTv.setText(showDisplay.getPostUsername());
			if (StringUtil.isEmptyOrCharNull(showDisplay.getContent())) {
				contentTv.setVisibility(View.GONE);
				hideContentTv.setVisibility(View.GONE);
			} else {
				contentTv.setVisibility(View.VISIBLE);
				String content = showDisplay.getContent();
				// Content longer than 200 characters shows only its first 200 plus an ellipsis,
				// and the toggle appears. For example, a 250-character text shows characters 0 to
				// 199 followed by "...".
				if (content.length() > 200) {
					content = content.substring(0, 200) + "...";
					hideContentTv.setText("全文");
					hideContentTv.setVisibility(View.VISIBLE);
				} else {
					hideContentTv.setVisibility(View.GONE);
				}
				contentTv.setText(content);
			}
			contentTv.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					NoTitleDialog dialog = new NoTitleDialog(
							ShowDetailActivity.this,
							R.style.listview_AlertDialog_style);
					dialog.setDialogCopyStr("复制内容");
					dialog.setContent(showDisplay.getContent());
					dialog.show();
					return true;
				}
			});
			// The like/reply row stays hidden unless the post has both group ids and a group name.
			if (showDisplay.getGroupIds() == null
					|| showDisplay.getGroupName() == null) {
				findViewById(R.id.like_reply_ll).setVisibility(View.GONE);
			}

			// The post time is dereferenced directly. A missing time throws here, and the rest of
			// display() is skipped.
			postTimeTv.setText(DateUtils.toDisplayTime24(showDisplay
					.getPostTime().getTime()));
			likeCountTv.setText(showDisplay.getLikeCount() + "");
			replyCountTv.setText(showDisplay.getReplyCount() + "");

			if (showDisplay.getAtts() != null
					&& showDisplay.getAtts().size() > 0) {
				int size = showDisplay.getAtts().size();
				int gridNumber;
				// Choosing the number of columns: 1 to 3 images get that many columns, exactly 4
				// get a 2×2 grid, and 5 or more get 3 columns.
				if (size < 4) {
					gridNumber = size;
				} else if (size == 4) {
					gridNumber = 2;
				} else {
					gridNumber = 3;
				}
				imageGridView.setNumColumns(gridNumber);
				if (gridNumber == 2) {
					// A two-column grid is narrowed to two thirds of the screen width so the
					// images stay square-ish. For example, a 1080 px screen gives 1080 / 3 × 2 =
					// 720 px.
					int width = DensityUtil.getWidthPixels(this) / 3 * 2;
					imageGridView.setLayoutParams(new LinearLayout.LayoutParams(width,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				} else {
					imageGridView.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				final String[] thumbnailUrls;
				final String[] previewUrls;
				List<AttachmentDisplay> attachments = showDisplay.getAtts();
				previewUrls = new String[attachments.size()];
				thumbnailUrls = new String[attachments.size()];
				// Both URL arrays are index-aligned with the attachments. The grid shows the
				// preview URLs, while a tap opens the pager with the thumbnail URLs at the same
				// position.
				for (int i = 0; i < attachments.size(); i++) {
					previewUrls[i] = "http://image.photoshare.example/"
							+ attachments.get(i).getPreviewUrl();
					thumbnailUrls[i] = "http://image.photoshare.example/"
							+ attachments.get(i).getThumbnailUrl();
				}
				imageGridView.setVisibility(View.VISIBLE);
				imageGridView.setAdapter(new ImageGridAdapter(previewUrls,
						context));
				imageGridView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								imageBrower(position, thumbnailUrls,
										showDisplay.getContent());
							}
						});
			} else {
				imageGridView.setVisibility(View.GONE);
			}

			showLikes();
			showReplys();
			hideContentTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The toggle label itself stores the state: "全文" means the text is currently
					// truncated, so a tap expands it and switches the label.
					if (hideContentTv.getText().toString().equals("全文")) {
						hideContentTv.setText("收起");
						contentTv.setText(showDisplay.getContent());
					} else {
						hideContentTv.setText("全文");
						String content = showDisplay.getContent();
						if (content.length() > 200) {
							content = content.substring(0, 200) + "...";
							hideContentTv.setVisibility(View.VISIBLE);
							contentTv.setText(content);
						}
					}
				}
			});
			toolbarLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The count is read back from the TextView, not from showDisplay.
					// handlerLikeClick then reads the updated text again as the new like count.
					int oldCount = Integer.parseInt(likeCountTv.getText()
							.toString());
					// A second tap by the same user does nothing, because isLiked finds their
					// entry in the like list.
					if (isLiked()) {
						return;
					}
					addAnimation(toolbarLikeIconIv);
					likeCountTv.setText(String
							.valueOf(oldCount < 0 ? 0 : oldCount + 1));
					handlerLikeClick();
				}
			});
			toolbarReply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					handlerReplyClick();
				}
			});
			userIconIv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startUserInfoActivity(showDisplay.getPostUserid());
				}
			});
			postUsernameTv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startUserInfoActivity(showDisplay.getPostUserid());
				}
			});
			// The link row only appears when a share was attached. It opens the share URL with its
			// title in WebViewActivity.
			if (showDisplay.getShare() != null) {
				rlLink.setVisibility(View.VISIBLE);
				linkTitleTv.setText(showDisplay.getShare().getTitle());
				rlLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(context,
								WebViewActivity.class);
						intent.putExtra("title", showDisplay.getShare()
								.getTitle());
						intent.putExtra("url", showDisplay.getShare().getUrl());
						context.startActivity(intent);
						((Activity) context).overridePendingTransition(
								R.anim.zoomin, R.anim.fade_out);
					}
				});
			} else {
				rlLink.setVisibility(View.GONE);
			}

			// Adds the notice or cookbook badge for types 2 and 3. Other types leave the layout's
			// default image.
			if (type == 2) {
				markImageView.setImageResource(R.drawable.notice_mark);
			} else if (type == 3) {
				markImageView.setImageResource(R.drawable.cookbook);
			}
		} catch (Exception e) {
			AVAnalytics.onError(mContext, e.getMessage());
		}
	}

	/**
	 * Wraps each URL in an ImageDetailBean and opens ImagePagerActivity at the tapped index. The
	 * post text is passed along, and the "notice" label is sent for every post type.
	 */
	private void imageBrower(int position, String[] urls, String content) {
		List<ImageDetailBean> beans = new ArrayList<ImageDetailBean>();
		for (int i = 0; i < urls.length; i++) {
			beans.add(new ImageDetailBean(urls[i]));
		}
		Intent intent = new Intent(this, ImagePagerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("image_beans",
				(Serializable) beans);
		bundle.putInt("image_index", position);
		bundle.putString("type", "notice");
		bundle.putString("content", content);
		intent.putExtras(bundle);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * The like strip and its divider are shown only when at least one like exists. They are re-run
	 * after every optimistic change or rollback.
	 */
	private void showLikes() {
		RelativeLayout rlLikes = (RelativeLayout) findViewById(R.id.like_detail_rl);
		LikeTextView likeFlow = (LikeTextView) findViewById(R.id.like_fl);
		if (showDisplay.getLikes() != null && showDisplay.getLikes().size() > 0) {
			findViewById(R.id.line).setVisibility(View.VISIBLE);
			rlLikes.setVisibility(View.VISIBLE);
			likeFlow.setHtmlText(showDisplay.getLikes());
		} else {
			findViewById(R.id.line).setVisibility(View.GONE);
			rlLikes.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds the reply list from scratch. Clearing the old rows first keeps repeated calls from
	 * duplicating them. The list is hidden when the count is zero or the list is null, even if one
	 * of them says otherwise.
	 */
	private void showReplys() {
		RelativeLayout rlReplys = (RelativeLayout) findViewById(R.id.reply_detail_rl);
		LinearLayout replyLayout = (LinearLayout) findViewById(R.id.reply_ll);
		replyLayout.removeAllViews();
		if (showDisplay.getReplyCount() > 0 && showDisplay.getReplys() != null) {
			List<Reply> replys = showDisplay.getReplys();
			findViewById(R.id.line2).setVisibility(View.VISIBLE);
			replyLayout.setVisibility(View.VISIBLE);
			rlReplys.setVisibility(View.VISIBLE);
			for (Reply r : replys) {
				LinearLayout tv = addReplyShowTextView(r);
				replyLayout.addView(tv);
			}
		} else {
			findViewById(R.id.line2).setVisibility(View.GONE);
			replyLayout.setVisibility(View.GONE);
			rlReplys.setVisibility(View.GONE);
		}
	}

	/**
	 * Records a like before the server confirms it. The Likes object has a null id until the
	 * server returns one. It is added to showDisplay and rendered immediately, then posted.
	 */
	private void handlerLikeClick() {
		Contacts c = ContactsCache.get(userId);
		// The contact for the current user supplies the name sent to the server and stored with
		// the like.
		String postUsername = c.getRelationShow();
		final Likes like = new Likes(null, showDisplay.getId(), type,
				postUsername, userId, new Date(),
				VelvivoApp.getCurrentUser(), 0);
		QueryBuilder<Likes> likesQb = likesDao.queryBuilder();
		likesQb.where(LikesDao.Properties.MemberOf.eq(VelvivoApp
				.getCurrentUser()), LikesDao.Properties.Type.eq(type),
				LikesDao.Properties.RelationId.eq(showDisplay.getId()),
				LikesDao.Properties.LikeUserid.eq(userId));
		// Checked before sending: if a local row for this user's like already exists, the server's
		// reply is not stored again.
		final Likes temp = likesQb.unique();
		// Copies the count that the click handler has just incremented into showDisplay, so the
		// model and the view agree before the request.
		showDisplay.setLikeCount(Integer.parseInt(likeCountTv.getText()
				.toString()));
		showDisplay.addLike(like);
		RequestParams params = new RequestParams();
		params.put("relationId", String.valueOf(showDisplay.getId()));
		params.put("likeUserid", String.valueOf(userId));
		params.put("likeUsername", postUsername);
		params.put("type", type);
		RestClient.post("v2/like", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				if (temp == null) {
					if (responseString == null
							|| responseString.equals("") == true) {
						return;
					} else {
						// The response body is the new like id as decimal text. It becomes the
						// primary key of the locally stored row.
						long likeId = Long.parseLong(responseString);
						like.setId(likeId);
						likesDao.insertOrReplace(like);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// The failure path undoes the optimistic step in reverse order: it drops the like,
				// decrements the count, and redraws both the number and the strip.
				showDisplay.getLikes().remove(like);
				showDisplay.setLikeCount(showDisplay.getLikeCount() - 1);
				likeCountTv.setText(String.valueOf(showDisplay.getLikeCount()));
				showLikes();
				Toast.makeText(getApplication(), "点赞失败，请检查您的网络是否正常！",
						Toast.LENGTH_SHORT).show();
			}
		});
		showLikes();
	}

	/**
	 * Shows the reply input with a hint naming the current reply target, if any. The hint is blank
	 * when atUserid is 0.
	 */
	private void handlerReplyClick() {
		if(atUserid > 0) {
			etReply.setHint("回复" + atUsername + "：");
		} else {
			etReply.setHint("");
		}
		replyBar.showSoftInput();
	}

	/**
	 * True when any loaded like belongs to the current user. The loop does not stop at the first
	 * match.
	 */
	private boolean isLiked() {
		boolean isLike = false;
		if (showDisplay.getLikes() != null && showDisplay.getLikes().size() > 0) {
			for (Likes l : showDisplay.getLikes()) {
				if (l.getLikeUserid().intValue() == userId) {
					isLike = true;
				}
			}
		}
		return isLike;
	}

	/**
	 * Inflates one reply row. A tap on the row sets who the next reply is addressed to. A long
	 * press offers copy, plus delete when the reply is the current user's own.
	 */
	private LinearLayout addReplyShowTextView(final Reply r) {
		LinearLayout replySimple = (LinearLayout) LayoutInflater.from(context)
				.inflate(R.layout.reply_simple, null);
		ReplyTextView replyContent = (ReplyTextView) replySimple
				.findViewById(R.id.reply_content);
		replyContent.setHtmlText(r);
		replySimple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Tapping someone else's reply targets its author. Tapping your own reply keeps
				// the person it was addressed to, or clears the target if there was none.
				if (r.getReplyUserid().intValue() != userId) {
					atUserid = r.getReplyUserid();
					atUsername = r.getReplyUsername();
					handlerReplyClick();
				} else {
					if(r.getAtUserid().intValue() > 0) {
						atUserid = r.getAtUserid();
						atUsername = r.getAtUsername();
						handlerReplyClick();
					} else {
						atUserid = 0;
						atUsername = "";
						handlerReplyClick();
					}
				}
			}
		});
		replySimple.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				NoTitleDialog dialog = new NoTitleDialog(ShowDetailActivity.this, R.style.listview_AlertDialog_style);
				dialog.setDialogCopyStr("复制评论");
				if (userId == r.getReplyUserid().intValue()) {
					dialog.setDialogDeleteStr("删除评论");
					dialog.displayDelete();
					dialog.setDeleteListener(new NoTitleDialog.DeleteListener() {
						@Override
						public void onDelete() {
							deleteReplyId = r.getId();
							deleteReply();
						}
					});
				}
				dialog.setContent(r.getContent());
				dialog.show();
				return true;
			}
		});
		return replySimple;
	}

	/**
	 * Loads the local row before touching the list, so it can still be deleted from the database
	 * after the server confirms. The count, the list and the screen change immediately, and
	 * nothing is restored if the request fails.
	 */
	private void deleteReply() {
		final Reply reply = replyDao.load(deleteReplyId);
		final Long replyId = deleteReplyId;
		if (replyId != null) {
			int replyCount = showDisplay.getReplyCount();
			--replyCount;
			showDisplay.setReplyCount(replyCount);
			replyCountTv.setText(String.valueOf(replyCount));
			for (int i = 0; i < showDisplay.getReplys().size(); i++) {
				Reply r = showDisplay.getReplys().get(i);
				if(deleteReplyId.equals(r.getId())) {
					showDisplay.getReplys().remove(i);
				}
			}
			showReplys();
			// The local row is deleted only when the server answers with a JSON array. Other
			// responses leave it in the database.
			RestClient.delete("reply/" + replyId,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONArray response) {
							if (reply != null) {
								replyDao.delete(reply);
							}
						}
					});
		}
	}

	/**
	 * Both axes run the same 14 keyframes together, from half size up to 1.3 and back to normal
	 * size, all within 150 ms.
	 */
	private void addAnimation(View view) {
		float[] vaules = new float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f,
				1.1f, 1.2f, 1.3f, 1.25f, 1.2f, 1.15f, 1.1f, 1.0f };
		AnimatorSet set = new AnimatorSet();
		set.playTogether(ObjectAnimator.ofFloat(view, "scaleX", vaules),
				ObjectAnimator.ofFloat(view, "scaleY", vaules));
		set.setDuration(150);
		set.start();
	}

	/**
	 * Opens the profile of the given user with a zoom-in transition.
	 */
	private void startUserInfoActivity(long userid) {
		Intent i = new Intent(context, UserInfoActivity.class);
		i.putExtra("userid", userid);
		context.startActivity(i);
		((Activity) context).overridePendingTransition(R.anim.zoomin,
				R.anim.fade_out);
	}

	/**
	 * The network callbacks only post messages here. Rendering and dialog dismissal happen in
	 * handleMessage on the thread that created the activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCAN_OK:
				// Renders first and then closes the progress dialog, so the dialog covers the
				// screen until the content is filled in.
				display();
				progressDialogUtil.stopProgressDialog();
				break;
			case SCAN_FAIL:
				progressDialogUtil.stopProgressDialog();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Connects the bottom reply bar to the soft keyboard and the send button. The listener reads
	 * etReply when it is called, so it depends on etReply being assigned just below before any
	 * callback runs.
	 */
	private void initReplyBar() {
		replyBar = (ReplyFaceRelativeLayout) findViewById(R.id.bottom_toolbar);
		replyBar.setReplyFaceListener(new ReplyFaceRelativeLayout.ReplyFaceListener() {

			@Override
			public void showSoftInput() {
				// The bar is hidden after each send, so it is shown again before the edit field
				// takes focus.
				if (replyBar.getVisibility() != View.VISIBLE) {
					replyBar.setVisibility(View.VISIBLE);
				}
				replyBar.findViewById(R.id.reply_edit).requestFocus();
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etReply, 0);
			}

			@Override
			public void setNeedHidden(boolean bool) {

			}

			@Override
			public void hideSoftInputFromWindow() {
				InputMethodManager imm = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etReply.getWindowToken(), 0); // 隐藏键盘
			}

		});
		etReply = (EditText) findViewById(R.id.reply_edit);
		replySend = (Button) findViewById(R.id.btn_send_message);
		replySend.setClickable(false);
		// A focusable popup that cancel simply dismisses.
		mPopView = LayoutInflater.from(context).inflate(
				R.layout.delete_reply_pop, null);
		mPopupWindow = new PopupWindow(mPopView,
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		cancel = (TextView) mPopView.findViewById(R.id.cancel);
		tvDeleteReply = (TextView) mPopView.findViewById(R.id.tv_delete_reply);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mPopupWindow.dismiss();
			}
		});
		replySend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Emoji are stripped and surrounding whitespace is trimmed. Input that is empty
				// after filtering is ignored, and the text stays in the field.
				replyMessage = StringUtil.filterEmoji(etReply.getText()
						.toString().trim());
				if (!TextUtils.isEmpty(replyMessage)) {
					etReply.setText("");
					replyBar.hideReplyInput();
					replyBar.setVisibility(View.GONE);
					handlerSendReply();
				}
			}
		});
	}

	/**
	 * Adds the reply to showDisplay and redraws the list before posting. The reply is addressed to
	 * the current atUserid/atUsername, and those are only sent when atUserid is positive.
	 */
	private void handlerSendReply() {
		Contacts c = ContactsCache.get(userId);
		String postUsername = c.getRelationShow();
		final Reply r = new Reply(null, replyMessage, showDisplay.getId(),
				type, postUsername, userId, new Date(), atUsername, atUserid,
				VelvivoApp.getCurrentUser(), 0);

		// The new count is taken from showDisplay plus one. For example, 3 becomes 4 in
		// showDisplay.
		int replyCount = showDisplay.getReplyCount();
		// The on-screen count is not set here; it is only updated once the server returns an id.
		replyCount++;
		showDisplay.setReplyCount(replyCount);
		showDisplay.addReply(r);
		showReplys();
		RequestParams params = new RequestParams();
		params.add("relationId", String.valueOf(showDisplay.getId()));
		params.add("content", replyMessage);
		params.add("replyUserid", String.valueOf(userId));
		params.add("replyUsername", postUsername);
		params.put("type", type);
		if(atUserid > 0) {
			params.add("atUserid", String.valueOf(atUserid));
			params.add("atUsername", atUsername);
		}
		RestClient.post("v2/reply", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					String responseString) {
				// Only status 200 with a non-empty body stores the reply. The body is parsed as
				// the new reply id and used as the local primary key.
				if (statusCode == 200) {
					if (responseString == null
							|| responseString.equals("") == true) {
						return;
					} else {
						long replyId = Long.parseLong(responseString);
						r.setId(replyId);
						replyCountTv.setText(String.valueOf(showDisplay.getReplyCount()));
						replyDao.insertOrReplace(r);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				// The failure path undoes the optimistic step: it drops the reply, decrements the
				// count, and redraws the list.
				showDisplay.getReplys().remove(r);
				showDisplay.setReplyCount(showDisplay.getReplyCount() - 1);
				replyCountTv.setText(String.valueOf(showDisplay.getReplyCount()));
				showReplys();
				Toast.makeText(getApplication(), "评论失败，请检查您的网络是否正常！",
						Toast.LENGTH_SHORT).show();
			}

		});

	}

	/**
	 * Closes the screen with a fade instead of the default transition.
	 */
	private void back() {
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
