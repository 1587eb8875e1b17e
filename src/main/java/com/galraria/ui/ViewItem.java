/*
 * Base for a view-holding unit with an Activity-like lifecycle. init supplies context, parent and
 * intent. create runs the subclass onCreate once to build the view, falling back to an empty
 * LinearLayout. start ensures creation and then calls onStart, and stop forwards to onStop.
 * destory calls onDestory and drops the view so a later create rebuilds it.
 */
package com.galraria.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;

public abstract class ViewItem {

    /**
     * Same values as Android's Activity.RESULT_CANCELED and RESULT_OK.
     */
    public static final int RESULT_CANCELED = 0;
    public static final int RESULT_OK = -1;

    protected Context m_context = null;

    //可继承实现此方法
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private Intent m_data = null;
    private View m_view = null;

    protected abstract void onCreate();

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void onDestory();

    /**
     * Created lazily by attributes(); it holds caller data and the result code under "resultCode".
     */
    private HashMap<String, Object> m_attributes = null;
    protected Object m_parent = null;

    /**
     * Must run before create, start, setContentView(int) or getString, which all use m_context.
     */
    public void init(Context context, Object parent, Intent data) {
        m_context = context;
        m_data = data;
        m_parent = parent;
    }

    public Object parentCtrl() {
        return m_parent;
    }

    protected Intent getIntent() {
        return m_data;
    }

    public HashMap<String, Object> attributes() {
        if (m_attributes == null) {
            m_attributes = new HashMap<String, Object>();
        }
        return m_attributes;
    }

    /**
     * Works only after a content view is set or create() has run; until then m_view is null.
     */
    public View findViewById(int id) {
        return m_view.findViewById(id);
    }

    public void setContentView(int resView) {
        LayoutInflater li = LayoutInflater.from(m_context);
        m_view = li.inflate(resView, null);
    }

    /**
     * A null view is ignored, keeping the current one.
     */
    public void setContentView(View view) {
        if (view != null) {
            m_view = view;
        }
    }

    public String getString(int rid) {
        return m_context.getString(rid);
    }

    public void setResult(int result) {
        attributes().put("resultCode", result);
    }

    /**
     * With no stored code it reports RESULT_CANCELED, so an item that never calls setResult counts
     * as canceled.
     */
    public int getResultCode() {
        if (attributes().containsKey("resultCode")) {
            return ((Integer) attributes().get("resultCode")).intValue();
        } else {
            return RESULT_CANCELED;
        }
    }

    /**
     * onCreate runs only while m_view is null; a subclass sets its view there through
     * setContentView.
     */
    public View create() {
        if (m_view == null) {
            onCreate();
            if (m_view == null) {
                m_view = new LinearLayout(m_context);
            }
        }
        return m_view;
    }

    /**
     * onStart runs on every start, but onCreate only until a view exists.
     */
    public View start() {
        create();
        onStart();
        return m_view;
    }

    public void stop() {
        onStop();
    }

    public void destory() {
        // The guard makes onDestory run once per created view.
        if (m_view != null) {
            onDestory();
            m_view = null;
        }
    }
}
