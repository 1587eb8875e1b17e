/*
 * Process-wide key-value stores held in static fields: one application bag and one bag per class
 * name. Each bag is created on first request and kept until removed, so state outlives the
 * activity instances that use it.
 */
package com.galraria.ui;

import android.app.Activity;

import java.util.HashMap;

//Static内存管理单元
public final class StateBag {
	private static StateBag g_application;
	
	public static StateBag application() {
		if (g_application == null) {
			g_application = new StateBag();
		}
		return g_application;
	}
	
	private static HashMap<String, StateBag> g_viewstates = new HashMap<String, StateBag>();

	public static StateBag viewState(Activity activity) {
		return viewState(activity.getClass());
	}
	
	public static StateBag viewState(Class<?> clss) {
		String className = clss.getName();
		if (!g_viewstates.containsKey(className)) {
			// Bags are keyed by class name, so all instances of the same activity class share one
			// bag.
			g_viewstates.put(className, new StateBag());
		}
		return g_viewstates.get(className);
	}

	public static void removeViewState(Activity activity) {
		removeViewState(activity.getClass());
	}
	
	public static void removeViewState(Class<?> clss) {
		String className = clss.getName();
		if (g_viewstates.containsKey(className)) {
			g_viewstates.remove(className);
		}
	}

	private HashMap<Object, Object> m_state = new HashMap<Object, Object>();

	@SuppressWarnings("unchecked")
	public <T> T get(Object key, T defaultVal) {
		// The default is returned only for absent keys, so a key stored with null returns null.
		// The cast is unchecked, so a wrong T fails at the caller's assignment.
		return m_state.containsKey(key) ? (T) m_state.get(key) : defaultVal;
	}

	public void set(Object key, Object val) {
		m_state.put(key, val);
	}

	public void remove(Object key) {
		if (m_state.containsKey(key)) {
			m_state.remove(key);
		}
	}
}
