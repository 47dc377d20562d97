/*
 * A chat input bar with a paged emoji picker. After inflation it takes emoji pages from FaceUtil,
 * builds one GridView per page and places the grids between two empty transparent pages in a
 * ViewPager, with one pagination dot per pager page. Pager position p maps to emoji page p-1, and
 * selecting either empty edge page snaps back to the nearest grid. Picking an emoji appends its
 * span to the edit text and notifies the listener, while the delete icon removes a bracketed token
 * or one character before the cursor. A text watcher swaps the send and type buttons depending on
 * whether the trimmed text is empty, and re-renders bracketed tokens as face spans.
 */
package com.velvivo.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvivo.R;
import com.velvivo.activity.ChattingActivity;
import com.velvivo.activity.ShowImageActivity;
import com.velvivo.adapter.FaceAdapter;
import com.velvivo.adapter.FacePagerViewAdapter;
import com.velvivo.bean.ChatFace;
import com.velvivo.util.FaceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatFaceRelativeLayout extends RelativeLayout implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Columns in each emoji grid.
	 */
	private static int emoji_column = 7;
	private static int app_panel_column = 3;

	/**
	 * Callback for emoji picks; onFaceSelected fires before the emoji's span is appended to the
	 * edit text.
	 */
	public interface OnFaceSeletedListener{
		void onDeleteed();
		void onFaceSelected(ChatFace emoji);
	}



	private Context context;
	private EditText sendMessageEditText;
	private ViewPager faceViewPager;
	private View faceView;
	private ImageButton chatingTypeSelectBtn;
	private Button sendMessageBtn;
	private LinearLayout layout_point;
	private OnFaceSeletedListener listener;
	/**
	 * One inner list per emoji page, taken from FaceUtil's static lists. Index i here matches
	 * index i in faceAdapters.
	 */
	private List<List<ChatFace>> emojis;
	private List<FaceAdapter> faceAdapters;
	/**
	 * Index into faceAdapters, always the pager position minus one. All grids share one item-click
	 * listener, so onItemClick uses this to find the page that was clicked.
	 */
	private int currentFacePage;

	public OnFaceSeletedListener getListener() {
		return listener;
	}



	public void setListener(OnFaceSeletedListener listener) {
		this.listener = listener;
	}



	private int currentAppPanelPage;
	/**
	 * Pager pages: an empty view at each end with the grids between them, so its size is
	 * emojis.size() + 2.
	 */
	private List<View> facePageViews;
	/**
	 * One dot per entry in facePageViews, at the same index.
	 */
	private List<ImageView> pagenationViews;

	/**
	 * The constructors only store the context. The UI is built in onFinishInflate, which the
	 * framework calls after inflating this view from XML.
	 */
	public ChatFaceRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public ChatFaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ChatFaceRelativeLayout(Context context, AttributeSet attrs,
                                  int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	/**
	 * If FaceUtil's static list is null or empty, it asks FaceUtil to load the emojis and then
	 * reads the list again.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		emojis = FaceUtil.emojiLists;
		if(emojis==null||emojis.size()==0){
			FaceUtil.getInstance().preInitEmoji(getContext());
			emojis = FaceUtil.emojiLists;
		}
		Log.d("******test*******","emojis:"+emojis.size());
		onCreate();
	}

	/**
	 * The order matters: initView finds the pager and dot container, initViewPager builds the page
	 * list whose size initFacePagenation counts, and initFacePageData attaches the pages and sets
	 * the start position.
	 */
	private void onCreate() {
		initView();
		initViewPager();
		initFacePagenation();
		initFacePageData();
	}

	private void initView() {
		LayoutInflater.from(context).inflate(R.layout.chatting_input, this);
		faceViewPager = (ViewPager) findViewById(R.id.face_view_pager);
		sendMessageEditText = (EditText) findViewById(R.id.text_message_edit);
		// Lets long input wrap onto new lines instead of scrolling sideways.
		sendMessageEditText.setHorizontallyScrolling(false);
		layout_point = (LinearLayout) findViewById(R.id.face_pagenation);
		sendMessageEditText.setOnClickListener(this);
		sendMessageEditText
				.addTextChangedListener(new ChatingMessageEditTextChangeWatcher());
		findViewById(R.id.face_select_btn).setOnClickListener(this);
		faceView = findViewById(R.id.face_choose_zone);
		sendMessageBtn = (Button) findViewById(R.id.send_message_btn);
		chatingTypeSelectBtn = (ImageButton) findViewById(R.id.type_select_btn);
		chatingTypeSelectBtn.setOnClickListener(this);
	}

	/**
	 * With 3 emoji pages, facePageViews becomes [blank, grid0, grid1, grid2, blank], which is 5
	 * pages.
	 */
	private void initViewPager() {
		facePageViews = new ArrayList<View>();
		View nullView1 = new View(context);
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		facePageViews.add(nullView1);
		faceAdapters = new ArrayList<FaceAdapter>();
		// 左右留白
		for (int i = 0; i < emojis.size(); i++) {
			GridView view = new GridView(context);
			FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			view.setOnItemClickListener(this);
			view.setNumColumns(emoji_column);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(1);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 0, 5, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			facePageViews.add(view);
		}
		View nullView2 = new View(context);
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		facePageViews.add(nullView2);
	}

	/**
	 * The dots at index 0 and at the last index are GONE because they belong to the blank pages.
	 * Dot 1 starts highlighted to match setCurrentItem(1). Width, height and margins are in
	 * pixels.
	 */
	private void initFacePagenation() {
		pagenationViews = new ArrayList<ImageView>();

		for (int i = 0; i < facePageViews.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView
					.setBackgroundResource(R.drawable.face_pagenamtion_not_current_page);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT));
			layoutParams.leftMargin = 10;
			layoutParams.rightMargin = 10;
			layoutParams.width = 8;
			layoutParams.height = 8;
			layout_point.addView(imageView, layoutParams);
			if (i == 0 || i == facePageViews.size() - 1) {
				imageView.setVisibility(View.GONE);
			}
			if (i == 1) {
				imageView
						.setBackgroundResource(R.drawable.face_pagenation_current_page);
			}
			pagenationViews.add(imageView);
		}
	}

	private void initFacePageData() {
		faceViewPager.setAdapter(new FacePagerViewAdapter(facePageViews));
		// Starts on the first grid rather than the leading blank page, which is why
		// currentFacePage is 0.
		faceViewPager.setCurrentItem(1);
		currentFacePage = 0;
		faceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				currentFacePage = position - 1;
				draw_Point(position);
				if (position == pagenationViews.size() - 1 || position == 0) {
					if (position == 0) {
						faceViewPager.setCurrentItem(position + 1);
						pagenationViews.get(1)
								.setBackgroundResource(
										R.drawable.face_pagenation_current_page);
					} else {
						faceViewPager.setCurrentItem(position - 1);
						pagenationViews
								.get(position - 1)
								.setBackgroundResource(
										R.drawable.face_pagenation_current_page);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	/**
	 * Starts at 1, so dot 0 is never changed. It highlights only the dot at index and resets every
	 * other dot, including the last one.
	 */
	public void draw_Point(int index) {
		for (int i = 1; i < pagenationViews.size(); i++) {
			if (index == i) {
				pagenationViews.get(i).setBackgroundResource(
						R.drawable.face_pagenation_current_page);
			} else {
				pagenationViews.get(i).setBackgroundResource(
						R.drawable.face_pagenamtion_not_current_page);
			}
		}
	}

	/**
	 * position is the index within the clicked grid, resolved against the adapter of
	 * currentFacePage.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
		ChatFace emoji = (ChatFace) faceAdapters.get(currentFacePage).getItem(
				position);
		if (emoji.getId() == R.drawable.face_del_icon) {
			int selection = sendMessageEditText.getSelectionStart();
			String text = sendMessageEditText.getText().toString();
			// If the character before the cursor is "]" and a "[" appears earlier, the whole token
			// is deleted. With "hi[smile]" and the cursor at 9, lastIndexOf finds 2, so 2..9 is
			// removed, leaving "hi". Otherwise one character is removed, and execution continues
			// to the insert check below.
			if (selection > 0) {
				String text2 = text.substring(selection - 1, selection);
				if ("]".equals(text2)) {
					int start = text.lastIndexOf("[", selection - 1);
					if (start >= 0) {
						sendMessageEditText.getText().delete(start, selection);
						return;
					}
				}
				sendMessageEditText.getText().delete(selection - 1, selection);
			}
		}
		// Only items with a non-empty character are inserted; FaceUtil builds the span from the
		// drawable id and the character text.
		if (!TextUtils.isEmpty(emoji.getCharacter())) {
			if(listener!=null){
				listener.onFaceSelected(emoji);
			}
			SpannableString spannableString = FaceUtil.getInstance().addFace(
					getContext(), emoji.getId(), emoji.getCharacter());
			sendMessageEditText.append(spannableString);
		}
	}

	/**
	 * face_select_btn hides the keyboard and toggles the panel. A tap on the edit text closes the
	 * panel. type_select_btn hides both, then opens ShowImageActivity through ChattingActivity
	 * with request code 0 and canSelectCount 6, so the result comes back to that activity.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.face_select_btn:
			InputMethodManager imm = (InputMethodManager) ChattingActivity
					.getInstance().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(sendMessageEditText.getWindowToken(),
					0); // 强制隐藏键盘
			if (faceView.getVisibility() == VISIBLE) {
				faceView.setVisibility(GONE);
			} else {
				faceView.setVisibility(VISIBLE);
			}
			break;
		case R.id.text_message_edit:
			if (faceView.getVisibility() == VISIBLE) {
				faceView.setVisibility(GONE);
			}
			break;
		case R.id.send_message_btn:
			if (faceView.getVisibility() == VISIBLE) {
				faceView.setVisibility(GONE);
			}
			break;
		case R.id.type_select_btn:
			InputMethodManager _imm = (InputMethodManager) ChattingActivity
					.getInstance().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			_imm.hideSoftInputFromWindow(sendMessageEditText.getWindowToken(),
					0);
			faceView.setVisibility(GONE);
			Intent intent = new Intent(context,ShowImageActivity.class);
			intent.putExtra("canSelectCount", 6);
			ChattingActivity
					.getInstance().startActivityForResult(intent,0);
			ChattingActivity
					.getInstance().overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Does nothing when ChattingActivity.getInstance() returns null. Otherwise it hides the
	 * keyboard and closes the emoji panel.
	 */
	public void hideInputField(){
		if(ChattingActivity.getInstance()!=null){
			InputMethodManager _imm = (InputMethodManager) ChattingActivity
					.getInstance().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			_imm.hideSoftInputFromWindow(sendMessageEditText.getWindowToken(),
					0);
			if (faceView.getVisibility() == VISIBLE) {
				faceView.setVisibility(GONE);
			}
		}

	}

	class ChatingMessageEditTextChangeWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Empty trimmed text shows the type button and hides the send button; otherwise the
			// reverse. The visibility checks skip calls that would change nothing.
			String text = s.toString().trim();
			if (text == null || text.equals("")) {
				if (sendMessageBtn.getVisibility() != View.GONE) {
					sendMessageBtn.setVisibility(View.GONE);
				}
				if (chatingTypeSelectBtn.getVisibility() != View.VISIBLE) {
					chatingTypeSelectBtn.setVisibility(View.VISIBLE);
				}
			} else {
				if (sendMessageBtn.getVisibility() != View.VISIBLE) {
					sendMessageBtn.setVisibility(View.VISIBLE);
				}
				if (chatingTypeSelectBtn.getVisibility() != View.GONE) {
					chatingTypeSelectBtn.setVisibility(View.GONE);
				}
			}
			// Counts "[...]" tokens in the trimmed text. When there is at least one and the edit
			// replaced a different number of characters than it removed, the whole text is reset
			// to face spans built from the untrimmed text.
			if (s instanceof SpannableStringBuilder) {
				Pattern sinaPatten = Pattern
						.compile(
								"\\[[^\\]]+\\]",
								Pattern.CASE_INSENSITIVE);
				Matcher m = sinaPatten.matcher(text);
				int find = 0;
				while (m.find()) {
					find++;
				}
				if (find > 0) {
					if (before != count) {
						sendMessageEditText.setText(FaceUtil.getInstance()
								.getExpressionString(getContext(), s.toString()));
						// Puts the cursor after the inserted text: typing one character at offset
						// 4 gives 5. Any exception from setSelection, such as one for an
						// out-of-range offset, is printed and ignored.
						int section = start + count;
						try {
							sendMessageEditText.setSelection(section);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
}
