/*
 * Switches a content container between ViewItems, each bound to a trigger view whose click
 * activates it. addItem initialises an item once per trigger view and registers the click handler.
 * Activation is posted to a Handler; it then stops the current item, starts the new one and places
 * its view in the container.
 */
package com.galraria.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

public class TabbarCtrl {
	private Context m_context;

	private ViewItem m_curItem = null;
	private ViewGroup m_contentView = null;
	private HashMap<View, ViewItem> m_items = new HashMap<View, ViewItem>();
	public Handler m_uiHandler;
	private HashMap<String, Object> m_attributes;

	public HashMap<String, Object> attributes() {
		if (m_attributes == null) {
			m_attributes = new HashMap<String, Object>();
		}
		return m_attributes;
	}

	public interface TabbarCtrlListener {
		void onActive(ViewItem prevItem, ViewItem item);
	}

	private TabbarCtrlListener m_onActiveHandler = null;

	public void setListener(TabbarCtrlListener onActive) {
		m_onActiveHandler = onActive;
	}

	public TabbarCtrl(Context context, ViewGroup contentView) {
		m_context = context;
		m_uiHandler = new Handler();
		m_contentView = contentView;
	}

	public ViewItem curItem() {
		return m_curItem;
	}

	void activeItem(final ViewItem item) {
		m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// Activating the already current item does nothing. The listener is told before
				// the views swap, while m_curItem still holds the previous item.
				if (m_curItem != item) {
					if (m_onActiveHandler != null) {
						m_onActiveHandler.onActive(m_curItem, item);
					}
					m_contentView.removeAllViews();
					if (m_curItem != null) {
						m_curItem.stop();
					}
					m_contentView.addView(item.start(), new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.FILL_PARENT));
					m_curItem = item;
				}
			}
		});
	}

	public void active(View triggerView) {
		if (m_items.containsKey(triggerView)) {
			activeItem(m_items.get(triggerView));
		}
	}

	public void addItem(ViewItem item, View triggerView, Intent data) {
		// A trigger view that is already registered is ignored, along with the new item and data.
		if (!m_items.containsKey(triggerView)) {
			item.init(m_context, this, data);
			item.attributes().put("triggerView", triggerView);
			triggerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					active(v);
				}
			});
			m_items.put(triggerView, item);
		}
	}

	public void destory() {
		// 把所有Item都destory
		for (ViewItem item : m_items.values()) {
			item.destory();
		}
		m_items.clear();
	}

	public void sendActivityResult(int requestCode, int resultCode, Intent data) {
		// Activity results go only to the active tab.
		if(m_curItem != null) {
			m_curItem.onActivityResult(requestCode, resultCode, data);
		}
	}
}
