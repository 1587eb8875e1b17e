/*
 * Hosts the app's screens in one FrameLayout driven by a NavbarCtrl that starts with ViewHome, and
 * hands back presses and activity results to that stack.
 */
package com.dalmenix.smssync;

import android.content.Intent;
import android.widget.FrameLayout;

import com.galraria.ui.AbsShcActivity;
import com.galraria.ui.NavbarCtrl;
import com.galraria.ui.ViewItem;

/**
 * The launcher activity: a NavbarCtrl drives its content, with ViewHome at the bottom.
 */
public class SMSSync extends AbsShcActivity {
	private NavbarCtrl m_nav;

	@Override
	protected void initialActivity() {
		FrameLayout content = new FrameLayout(this);
		setContentView(content);
		m_nav = new NavbarCtrl(this, content);
		m_nav.pushItem(new ViewHome(), null);
	}

	@Override
	protected void saveData() {
	}

	@Override
	protected void restoreData() {
	}

	@Override
	protected void destoryActivity() {
		m_nav.destory();
	}

	@Override
	public void onBackPressed() {
		ViewItem top = m_nav.topItem();
		// A top view takes over the back key by putting a Runnable under onKeyBack in its
		// attributes. Otherwise back pops the stack, and only on the last view does the activity
		// close.
		if (top != null && top.attributes().get("onKeyBack") instanceof Runnable) {
			((Runnable) top.attributes().get("onKeyBack")).run();
		} else if (m_nav.size() > 1) {
			m_nav.popItem();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		m_nav.sendActivityResult(requestCode, resultCode, data);
	}
}
