/*
 * Loads the emoji lists into paged grids with one pagination dot per page, inserts or deletes
 * emoji text in the input as grid items are tapped, and switches between the emoji panel and the
 * keyboard. Every grid shares one item-click listener, and currentFacePage, which the page-change
 * listener keeps up to date, tells it which page's adapter to read. Before the keyboard opens or
 * closes, each switch first calls setNeedHidden on the ReplyFaceListener, so the screen knows
 * whether that keyboard change should also hide the bar. keyboardHeight comes from the screen and
 * sizes the panel.
 */
package com.velvivo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velvivo.R;
import com.velvivo.adapter.FaceAdapter;
import com.velvivo.adapter.FacePagerViewAdapter;
import com.velvivo.bean.ChatFace;
import com.velvivo.util.FaceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply bar: an input with an emoji button and a send button, and an emoji panel that takes the
 * keyboard's place. The screen keeps the keyboard and the bar's visibility in step through
 * ReplyFaceListener; the send button hands the text to the SendListener.
 */
public class ReplyFaceRelativeLayout extends RelativeLayout implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Number of columns in each page's emoji grid.
	 */
	private static int emoji_column = 7;

	private Context context;
	private EditText replyEdit;
	private Button sendBtn;
	private View faceZone;
	private ViewPager faceViewPager;
	private LinearLayout pagenation;
	private List<List<ChatFace>> emojis;
	private List<FaceAdapter> faceAdapters;
	private List<ImageView> pagenationViews;
	/**
	 * Set by onPageSelected and read in onItemClick, where it picks which page's adapter the
	 * clicked position belongs to.
	 */
	private int currentFacePage = 0;
	/**
	 * 0 means the height is not yet known, and the panel then keeps its layout height.
	 */
	private int keyboardHeight = 0;

	private SendListener sendListener;
	private ReplyFaceListener replyFaceListener;

	public ReplyFaceRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public ReplyFaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ReplyFaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The shared emoji lists are filled on first use and then read again, so the pages are
		// built from whatever preInitEmoji produced.
		emojis = FaceUtil.emojiLists;
		if (emojis == null || emojis.size() == 0) {
			FaceUtil.getInstance().preInitEmoji(getContext());
			emojis = FaceUtil.emojiLists;
		}
		// initView must run first, because initFacePages adds to the pager and the pagination
		// views it finds.
		initView();
		initFacePages();
	}

	private void initView() {
		// Inflating with this view as the root attaches the layout's children directly to this
		// RelativeLayout.
		LayoutInflater.from(context).inflate(R.layout.reply_face_input, this);
		replyEdit = (EditText) findViewById(R.id.reply_edit);
		sendBtn = (Button) findViewById(R.id.btn_send_message);
		faceZone = findViewById(R.id.reply_face_zone);
		faceViewPager = (ViewPager) findViewById(R.id.reply_face_pager);
		pagenation = (LinearLayout) findViewById(R.id.reply_face_pagenation);
		findViewById(R.id.reply_face_btn).setOnClickListener(this);
		replyEdit.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
	}

	private void initFacePages() {
		List<View> pages = new ArrayList<View>();
		faceAdapters = new ArrayList<FaceAdapter>();
		pagenationViews = new ArrayList<ImageView>();
		// Index i ties together the emoji list, the grid page, its adapter in faceAdapters and its
		// dot in pagenationViews.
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
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pages.add(view);

			ImageView point = new ImageView(context);
			// The pager starts on page 0, so only the first dot starts out marked as current.
			point.setBackgroundResource(i == 0 ? R.drawable.face_pagenation_current_page
					: R.drawable.face_pagenamtion_not_current_page);
			// Each dot is 8 by 8 pixels with 10 pixels on each side.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(8, 8);
			lp.leftMargin = 10;
			lp.rightMargin = 10;
			pagenation.addView(point, lp);
			pagenationViews.add(point);
		}
		faceViewPager.setAdapter(new FacePagerViewAdapter(pages));
		faceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// All dots are repainted, so only the dot at position shows as current.
				currentFacePage = position;
				for (int i = 0; i < pagenationViews.size(); i++) {
					pagenationViews.get(i).setBackgroundResource(i == position
							? R.drawable.face_pagenation_current_page
							: R.drawable.face_pagenamtion_not_current_page);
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position counts only within the grid that was tapped, so the adapter is chosen by the
		// page currently showing.
		ChatFace emoji = (ChatFace) faceAdapters.get(currentFacePage).getItem(position);
		if (emoji.getId() == R.drawable.face_del_icon) {
			// deletes one character, or the whole "[...]" code of an emoji before the cursor
			int selection = replyEdit.getSelectionStart();
			String text = replyEdit.getText().toString();
			if (selection > 0) {
				// Example: text "hi[smile]" with the cursor at 9 ends in "]", and lastIndexOf("[",
				// 8) is 2, so characters 2–9 are removed and "hi" remains. When there is no "[",
				// the code falls through to deleting one character.
				if ("]".equals(text.substring(selection - 1, selection))) {
					int start = text.lastIndexOf("[", selection - 1);
					if (start >= 0) {
						replyEdit.getText().delete(start, selection);
						return;
					}
				}
				replyEdit.getText().delete(selection - 1, selection);
			}
			return;
		}
		// Only emojis with a non-empty character are inserted; tapping any other item does
		// nothing.
		if (!TextUtils.isEmpty(emoji.getCharacter())) {
			SpannableString spannableString = FaceUtil.getInstance().addFace(
					getContext(), emoji.getId(), emoji.getCharacter());
			// getSelectionStart gives -1 when the input has no cursor, so the emoji then goes in
			// at position 0.
			replyEdit.getText().insert(Math.max(replyEdit.getSelectionStart(), 0), spannableString);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reply_face_btn:
			if (faceZone.getVisibility() == VISIBLE) {
				// back to the keyboard
				faceZone.setVisibility(GONE);
				if (replyFaceListener != null) {
					// setNeedHidden is called before showSoftInput, so the bar is hidden again the
					// next time the keyboard closes.
					replyFaceListener.setNeedHidden(true);
					replyFaceListener.showSoftInput();
				}
			} else {
				// the keyboard closes for the panel, and the bar has to stay
				if (replyFaceListener != null) {
					// This has to come before hideKeyboard, or the keyboard closing would make the
					// screen hide the bar that the panel is about to fill.
					replyFaceListener.setNeedHidden(false);
				}
				hideKeyboard();
				// At keyboard height the panel takes exactly the space the keyboard left. With no
				// height known, it keeps its layout height.
				if (keyboardHeight > 0) {
					faceZone.getLayoutParams().height = keyboardHeight;
				}
				faceZone.setVisibility(VISIBLE);
			}
			break;
		case R.id.reply_edit:
			// Tapping the input only closes the panel; the EditText brings up the keyboard itself.
			if (faceZone.getVisibility() == VISIBLE) {
				faceZone.setVisibility(GONE);
				if (replyFaceListener != null) {
					replyFaceListener.setNeedHidden(true);
				}
			}
			break;
		case R.id.btn_send_message:
			if (sendListener != null) {
				// The text is handed over as it is; this view does not clear the input after
				// sending.
				sendListener.onSend(replyEdit.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
	}

	/**
	 * Closes the emoji panel and the keyboard.
	 */
	public void hideReplyInput() {
		faceZone.setVisibility(GONE);
		if (replyFaceListener != null) {
			replyFaceListener.setNeedHidden(true);
			// With a listener the screen closes the keyboard; without one the view closes it
			// through the input's window token.
			replyFaceListener.hideSoftInputFromWindow();
		} else {
			hideKeyboard();
		}
	}

	/**
	 * Closes the emoji panel and asks the screen to open the keyboard.
	 */
	public void showSoftInput() {
		faceZone.setVisibility(GONE);
		if (replyFaceListener != null) {
			replyFaceListener.setNeedHidden(true);
			replyFaceListener.showSoftInput();
		}
	}

	/**
	 * The emoji panel opens at the keyboard's height, so switching does not move the bar.
	 */
	public void setKeyboardHeight(int keyboardHeight) {
		this.keyboardHeight = keyboardHeight;
	}

	public void setMaxLength(int maxLength) {
		// This replaces every existing input filter on the field with this single length limit.
		replyEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}

	public void setSendListener(SendListener sendListener) {
		this.sendListener = sendListener;
	}

	public void setReplyFaceListener(ReplyFaceListener replyFaceListener) {
		this.replyFaceListener = replyFaceListener;
	}

	public interface SendListener {
		void onSend(String text);
	}

	public interface ReplyFaceListener {
		void showSoftInput();

		void hideSoftInputFromWindow();

		/**
		 * Whether the screen should hide the bar when the keyboard closes next.
		 */
		void setNeedHidden(boolean needHidden);
	}
}
