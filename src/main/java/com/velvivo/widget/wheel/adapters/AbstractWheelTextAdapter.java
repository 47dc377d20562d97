/*
 * getItem checks the index, creates a view only when none is given to reuse, finds its text view
 * and sets the subclass's getItemText in it. The created view comes from the item layout, or is a
 * styled centred single-line TextView when there is no layout. Subclasses give the item count and
 * the texts.
 */
package com.velvivo.widget.wheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items of a WheelView made from a layout (or a plain TextView when none is given) whose text
 * view shows getItemText(index).
 */
public abstract class AbstractWheelTextAdapter {

	/** No layout: each item is a TextView made here. */
	protected static final int TEXT_VIEW_ITEM_RESOURCE = -1;

	/**
	 * Used only for the TextView created when there is no item layout; the size is in sp.
	 */
	private static final int DEFAULT_TEXT_COLOR = 0xFF333333;
	private static final int DEFAULT_TEXT_SIZE = 20;

	protected Context context;
	protected LayoutInflater inflater;

	protected int itemResourceId;
	protected int itemTextResourceId;

	protected AbstractWheelTextAdapter(Context context) {
		// With no layout and text id 0, the created TextView itself takes the text.
		this(context, TEXT_VIEW_ITEM_RESOURCE, 0);
	}

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		itemResourceId = itemResource;
		itemTextResourceId = itemTextResource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	public abstract int getItemsCount();

	protected abstract CharSequence getItemText(int index);

	/**
	 * The view of item index, filled into convertView when one is given; null for an index out
	 * of range.
	 */
	public View getItem(int index, View convertView, ViewGroup parent) {
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		// A view is created only when none is given; a given view is filled again with the new
		// text.
		if (convertView == null) {
			convertView = getView(itemResourceId, parent);
		}
		TextView textView = getTextView(convertView, itemTextResourceId);
		if (textView != null) {
			CharSequence text = getItemText(index);
			// A null text is shown as empty, so a reused view does not keep its previous item's
			// text.
			textView.setText(text == null ? "" : text);
		}
		return convertView;
	}

	private TextView getTextView(View view, int textResource) {
		// With id 0 the view itself must be a TextView, otherwise the child with that id is used.
		// If neither is a TextView, no text is set.
		if (textResource == 0 && view instanceof TextView) {
			return (TextView) view;
		}
		if (textResource != 0) {
			View tv = view.findViewById(textResource);
			if (tv instanceof TextView) {
				return (TextView) tv;
			}
		}
		return null;
	}

	private View getView(int resource, ViewGroup parent) {
		// Both -1 and 0 mean no item layout.
		if (resource == TEXT_VIEW_ITEM_RESOURCE || resource == 0) {
			TextView tv = new TextView(context);
			tv.setTextColor(DEFAULT_TEXT_COLOR);
			tv.setGravity(android.view.Gravity.CENTER);
			tv.setTextSize(DEFAULT_TEXT_SIZE);
			tv.setLines(1);
			// About 8 dp of padding above and below the text.
			int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
			tv.setPadding(0, pad, 0, pad);
			return tv;
		}
		// The parent supplies layout params only; the inflated view is not attached to it.
		return inflater.inflate(resource, parent, false);
	}
}
