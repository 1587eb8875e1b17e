/*
 * Drives page-by-page loading for a list view. It records the visible range from scroll events and
 * the vertical drag from touch events. When a scroll settles at the top or bottom while the drag
 * continued that way, it moves to the previous or next page. Each page change passes the caller's
 * getPagingData result to onUIUpdate, and the caller sets the record count through reset.
 */
package com.galraria.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

//绑定上层的listview控件，管理paging数据，
public class ScrollPagingMgr {
	//接口定义
	public interface OnUpdateHandler {
		public Object getPagingData(ScrollPagingMgr sender);
		public void onUIUpdate(Object data, ScrollPagingMgr sender);
	}
	//公共属性
	public Integer curPage = 1;
	public Integer pageSize;
	public Integer totalPages = 0;
	public Long totalRecords = 0L;
	
	// 内部数据
	int m_lastItemPos = 0;
	int m_firstItemPos = -1;
	boolean m_idleFlag = false;
	float m_touchLength = 0f;
	float m_lastTouchY = 0f;
	private int m_pagingDirection = 0;
	
	private OnUpdateHandler m_onupdate;
	private AbsListView m_view;
	Context m_context;
	
	public ScrollPagingMgr(Context context, final AbsListView view, int pageSize, OnUpdateHandler dataUpdate) {
		m_context = context;
		m_view = view;
		this.pageSize = pageSize;
		m_onupdate = dataUpdate;
		
		m_view.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				onScrollHandle(scrollState);
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				m_firstItemPos = firstVisibleItem;
				// This is the index of the last visible row, so first 5 with 8 visible gives 12.
				m_lastItemPos = firstVisibleItem + visibleItemCount - 1;
			}
		});
		
		m_view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION_DOWN 为 0， ACTION_UP 为 1，ACTION_MOVE 为 2
				if(MotionEvent.ACTION_DOWN == event.getAction()) {
					m_touchLength = 0;
					m_lastTouchY = event.getY();
				} else if(MotionEvent.ACTION_UP == event.getAction()) {
					// The value is positive when the finger ended higher than it started, meaning
					// a drag toward the end of the list.
					m_touchLength = m_lastTouchY - event.getY();
					m_lastTouchY = 0;
				}
				// Returning false lets the list still handle the touch and scroll.
				return false;
			}
		});
	}
	
	private boolean checkGoPage(int page) {
		return page >= 1 && page <= totalPages && totalRecords > 0;
	}
	
	public void reset(long total, int startPage) {
		totalRecords = total;
		// Rounds up, so 45 records with pageSize 20 gives 3 pages.
		totalPages = (int) Math.ceil((double)totalRecords / pageSize);
		if(totalPages <= 0) {
			curPage = 0;
			m_onupdate.onUIUpdate(null, this);
		} else {
			// An out-of-range start page falls back to the last page.
			goPage(checkGoPage(startPage) ? startPage : totalPages);
		}
	}
	
	//返回值：是否分页成功
	public boolean goPage(int page) {
		// 检查新的页面是否合法
		if(!checkGoPage(page)) {
			return false;
		}
		// 设置当前页码
		curPage = page;
		m_onupdate.onUIUpdate(m_onupdate.getPagingData(this), this);
		// 返回
		return true;
	}
	
	public boolean firstPage() {
		return goPage(1);
	}
	
	public boolean prevPage() {
		return goPage(curPage - 1);
	}
	
	public boolean nextPage() {
		return goPage(curPage + 1);
	}
	
	public boolean lastPage() {
		return goPage(totalPages);
	}
	
	public void pagingUIUpdate() {
		// 按翻页方向重置列表位置：下一页到头部，上一页到尾部
		if(m_pagingDirection > 0) {
			m_view.setSelection(0);
		} else if(m_pagingDirection < 0) {
			// Selecting the count jumps to the end of the list.
			m_view.setSelection(m_view.getCount());
		}
	}
	
	void onScrollHandle(int scrollState) {
		//只处理滚动结束时的消息
		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			// Only every second idle event reaches the paging check, because the flag toggles on
			// each one.
			if(!m_idleFlag) {
				// 时间间隔为两次SCROLL_STATE_IDLE，等于一次翻页的circle
				m_idleFlag = true;
			} else {
				m_idleFlag = false;
				// 处理页面滚动的循环
				if(m_firstItemPos == 0 && m_touchLength < 0) {
					m_pagingDirection = -1;
					// 列表到顶时继续向上划，翻到上一页
					if(prevPage()) {
						pagingUIUpdate();
					}
				} else if(m_lastItemPos == pageSize - 1 && m_touchLength > 0) {
					m_pagingDirection = 1;
					// 列表到底时继续向下划，翻到下一页
					if(nextPage())
					{
						pagingUIUpdate();
					}
				}
			}
		}
	}
}
