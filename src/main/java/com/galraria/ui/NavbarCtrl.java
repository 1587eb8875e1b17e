/*
 * Stack-based navigation that shows only the top ViewItem inside one container view. pushItem
 * initialises an item, stacks it and displays it; popItem removes the top item and redisplays the
 * one below. Display changes are posted to a Handler created in the constructor, so the container
 * is updated on that thread's looper after the push or pop call returns.
 */
package com.galraria.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Stack;

public class NavbarCtrl {
	private ViewGroup m_contentView = null;
	private Stack<ViewItem> m_stack = new Stack<ViewItem>();
	public Handler m_uiHandler;
	private Context m_context;

	private HashMap<String, Object> m_attributes;

	public HashMap<String, Object> attributes() {
		if (m_attributes == null) {
			m_attributes = new HashMap<String, Object>();
		}
		return m_attributes;
	}

	public interface NavbarCtrlListener {
		void onShowItem(boolean isPush, ViewItem prevItem, ViewItem item);
	}

	private NavbarCtrlListener m_listener = null;

	public void setListener(NavbarCtrlListener listener) {
		m_listener = listener;
	}

	public ViewItem topItem() {
		return m_stack.size() > 0 ? m_stack.peek() : null;
	}

	public int size() {
		return m_stack.size();
	}

	private void showItem(final ViewItem item) {
		m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				m_contentView.removeAllViews();
				m_contentView.addView(item.start(), new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
			}
		});
	}

	public interface IOnPop {
		void onPop(ViewItem sender);
	}

	/**
	 * The listener hears about the push before the view swap is posted, and the optional onPop
	 * callback is stored in the item's own attributes.
	 */
	public void pushItem(ViewItem item, Intent data, IOnPop onPop) {
		ViewItem prevItem = topItem();
		item.init(m_context, this, data);
		if (onPop != null) {
			item.attributes().put("onPop", onPop);
		}
		m_stack.push(item);
		if (m_listener != null) {
			m_listener.onShowItem(true, prevItem, item);
		}
		showItem(item);
	}

	public void pushItem(ViewItem item, Intent data) {
		pushItem(item, data, null);
	}

	public void popItem() {
		if (m_stack.size() > 0) {
			ViewItem prevItem = m_stack.pop();
			ViewItem item = topItem();
			// When the popped item was the last, nothing is shown in its place and neither the
			// listener nor onPop is called, so the container keeps its old view.
			if (item != null) {
				if (m_listener != null) {
					m_listener.onShowItem(false, prevItem, item);
				}
				showItem(item);
				if (prevItem.attributes().containsKey("onPop")) {
					((IOnPop) prevItem.attributes().get("onPop"))
							.onPop(prevItem);
				}
			}
			// The popped item is stopped and destroyed right away, even though the redisplay of
			// the item below is still queued.
			prevItem.stop();
			prevItem.destory();
		}
	}

	public NavbarCtrl(Context context, ViewGroup contentView) {
		m_context = context;
		m_uiHandler = new Handler();
		m_contentView = contentView;
	}

	public void destory() {
		// 把所有Item都destory
		for (ViewItem item : m_stack) {
			// Items are destroyed here without stop being called.
			item.destory();
		}
		m_stack.clear();
	}

	public void sendActivityResult(int requestCode, int resultCode, Intent data) {
		ViewItem item = topItem();
		if (item != null) {
			item.onActivityResult(requestCode, resultCode, data);
		}
	}
}
