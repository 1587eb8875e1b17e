/*
 * Exercises the UI helpers on a plain Robolectric activity: message boxes, the navigation and tab
 * controllers with their view items, scroll paging, thumbnails, the progress dialog, the wake
 * lock, the state bags and the base activity's hooks. Many of these act through messages posted to
 * the main looper, so tests call idle before checking effects. Item and HookActivity write each
 * lifecycle call to a list, and most tests compare that list with an exact expected order.
 */
package com.galraria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiLibraryTest {
	private Activity activity;
	/**
	 * Record of callbacks and lifecycle calls; JUnit builds a new test instance for each test, so
	 * each one starts with an empty list.
	 */
	private final List<String> log = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void idle() {
		// Runs every message posted to the main looper, such as dialog button listeners and view
		// item lifecycle calls.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// The AlertDialog shown most recently, so each check reads the box just opened.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private DialogInterface.OnClickListener logs(final String what) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				log.add(what);
			}
		};
	}

	/** A view item that logs its lifecycle. */
	private class Item extends ViewItem {
		final String name;

		Item(String name) {
			this.name = name;
		}

		protected void onCreate() {
			// m_context comes from ViewItem; the label carries the item's name so tests can tell
			// whose view the container shows.
			TextView tv = new TextView(m_context);
			tv.setText(name);
			setContentView(tv);
			log.add(name + ".create");
		}

		protected void onStart() {
			log.add(name + ".start");
		}

		protected void onStop() {
			log.add(name + ".stop");
		}

		protected void onDestory() {
			log.add(name + ".destroy");
		}

		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			log.add(name + ".result" + requestCode);
		}
	}

	@Test
	public void messageBoxShowsItsDialogsAndButtons() {
		MessageBox.alert(activity, "Title", "Message");
		assertTrue(dialog().isShowing());
		assertEquals("Title", shadowOf(dialog()).getTitle().toString());
		assertEquals("Message", shadowOf(dialog()).getMessage().toString());
		// alert offers a single positive OK button.
		assertEquals("OK", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

		MessageBox.question(activity, "T", "Sure?", logs("yes"), logs("no"));
		Button no = dialog().getButton(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Cancel", no.getText().toString());
		// Both clicks are checked after idle has run their listeners, and the log keeps the click
		// order.
		no.performClick();
		// With only one listener, the question still has a positive button that calls it.
		MessageBox.question(activity, "T", "Sure?", logs("yes"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[no, yes]", log.toString());

		MessageBox.prompt(activity, "T", "old", "Name?", new MessageBox.PromptCallback() {
			public void callback(boolean confirmed, String text) {
				log.add(confirmed + ":" + text);
			}
		});
		// The prompt's view is an EditText filled with the given default.
		EditText input = (EditText) shadowOf(dialog()).getView();
		assertEquals("old", input.getText().toString());
		input.setText("new");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Index 2 follows the two answers; the callback receives the confirmed flag and the edited
		// text.
		assertEquals("true:new", log.get(2));
	}

	@Test
	public void navbarPushesAndPopsWithOnPopAndResults() {
		FrameLayout content = new FrameLayout(activity);
		NavbarCtrl nav = new NavbarCtrl(activity, content);
		nav.setListener(new NavbarCtrl.NavbarCtrlListener() {
			public void onShowItem(boolean isPush, ViewItem prevItem, ViewItem item) {
				log.add((isPush ? "push " : "back to ") + ((Item) item).name);
			}
		});
		Item a = new Item("a"), b = new Item("b");
		nav.pushItem(a, null);
		// The intent and the pop callback belong to b alone.
		nav.pushItem(b, new Intent("x"), new NavbarCtrl.IOnPop() {
			public void onPop(ViewItem sender) {
				log.add("popped " + ((Item) sender).name + " " + sender.getResultCode());
			}
		});
		idle();
		// The container shows only the top item's view.
		assertEquals("b", ((TextView) content.getChildAt(0)).getText().toString());
		assertSame(b, nav.topItem());
		assertSame(nav, b.parentCtrl());
		assertEquals("x", b.getIntent().getAction());
		// An item reports RESULT_CANCELED until setResult is called.
		assertEquals(ViewItem.RESULT_CANCELED, b.getResultCode());

		// Only the top item receives it, logged as b.result7.
		nav.sendActivityResult(7, 0, null);
		b.setResult(ViewItem.RESULT_OK);
		nav.popItem();
		idle();
		assertEquals("a", ((TextView) content.getChildAt(0)).getText().toString());
		assertEquals(1, nav.size());
		nav.popItem();
		assertEquals(0, nav.size());
		// The listener fires at push time, while create and start wait for the looper. On pop the
		// listener sees a first; then b's pop callback reports RESULT_OK as -1, and only after
		// that is b stopped and destroyed and a started again. Popping the last item stops and
		// destroys it without a listener call.
		assertEquals("[push a, push b, a.create, a.start, b.create, b.start, b.result7, back to a, popped b -1,"
				+ " b.stop, b.destroy, a.start, a.stop, a.destroy]", log.toString());
	}

	@Test
	public void tabbarActivatesTheItemOfTheTappedView() {
		FrameLayout content = new FrameLayout(activity);
		TabbarCtrl tabs = new TabbarCtrl(activity, content);
		tabs.setListener(new TabbarCtrl.TabbarCtrlListener() {
			public void onActive(ViewItem prevItem, ViewItem item) {
				log.add("active " + ((Item) item).name);
			}
		});
		Item a = new Item("a"), b = new Item("b");
		Button ta = new Button(activity), tb = new Button(activity);
		tabs.addItem(a, ta, null);
		tabs.addItem(b, tb, null);
		// Clicking a trigger view activates its item, which stores that view as its "triggerView"
		// attribute.
		tb.performClick();
		idle();
		assertSame(b, tabs.curItem());
		assertSame(tb, b.attributes().get("triggerView"));
		// A second click on the active tab logs nothing, as the expected list shows.
		tb.performClick();
		ta.performClick();
		idle();
		assertEquals("a", ((TextView) content.getChildAt(0)).getText().toString());
		tabs.sendActivityResult(3, 0, null);
		tabs.destory();
		// Switching tabs stops b without destroying it; only destory destroys both, in an order
		// the test leaves open, hence containsAll.
		assertEquals("[active b, b.create, b.start, active a, b.stop, a.create, a.start, a.result3]", log.subList(0, 8).toString());
		assertTrue(log.containsAll(java.util.Arrays.asList("a.destroy", "b.destroy")));
	}

	@Test
	public void scrollPagingGoesThroughThePages() {
		ListView list = new ListView(activity);
		// Ten rows per page; each page change asks getPagingData for data and hands it to
		// onUIUpdate.
		ScrollPagingMgr pager = new ScrollPagingMgr(activity, list, 10, new ScrollPagingMgr.OnUpdateHandler() {
			public Object getPagingData(ScrollPagingMgr sender) {
				return "page" + sender.curPage;
			}

			public void onUIUpdate(Object data, ScrollPagingMgr sender) {
				log.add(String.valueOf(data));
			}
		});
		pager.reset(25, 1);
		// 25 rows at 10 per page need three pages.
		assertEquals(3, (int) pager.totalPages);
		assertTrue(pager.nextPage());
		assertTrue(pager.lastPage());
		// A move that would leave the range returns false and calls neither handler.
		assertFalse(pager.nextPage());
		assertTrue(pager.firstPage());
		assertFalse(pager.prevPage());
		assertFalse(pager.goPage(0));
		// A start page past the end lands on page 3, logged as page3.
		pager.reset(25, 9);
		// a swipe up at the last row, seen as two idle scroll states, goes to the next page
		pager.reset(25, 1);
		// Row 9 is the last row of a full first page; 40 is the touch length the handler reads.
		pager.m_lastItemPos = 9;
		pager.m_touchLength = 40;
		// The first idle state alone does not turn the page.
		pager.onScrollHandle(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, (int) pager.curPage);
		pager.onScrollHandle(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, (int) pager.curPage);
		// With no rows, curPage is 0 and onUIUpdate gets null without getPagingData being asked.
		pager.reset(0, 1);
		assertEquals(0, (int) pager.curPage);
		// Trace: reset page1, next page2, last page3, first page1, reset to 9 page3, reset page1,
		// swipe page2, empty reset null.
		assertEquals("[page1, page2, page3, page1, page3, page1, page2, null]", log.toString());
	}

	@Test
	public void thumbFetcherScalesAnImageDown() throws Exception {
		File png = new File(activity.getCacheDir(), "big.png");
		Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		FileOutputStream fos = new FileOutputStream(png);
		bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		// Reads only the image bounds; a missing file gives null.
		assertEquals(200, ThumbFetcher.getImageOpts(png.getPath()).outWidth);
		assertNull(ThumbFetcher.getImageOpts("/nonexistent.png"));
		assertEquals(Bitmap.CompressFormat.PNG, ThumbFetcher.getImageFormat("a.PNG"));
		assertEquals(Bitmap.CompressFormat.JPEG, ThumbFetcher.getImageFormat("a.jpg"));

		ByteArrayOutputStream thumb = new ByteArrayOutputStream();
		ThumbFetcher.getThumb(png.getPath(), 80, 50, thumb);
		BitmapFactory.Options opts = ThumbFetcher.getImageOpts(thumb.toByteArray());
		// From a 200x100 image bounded by 80x50 the thumb is 50x25: a quarter of each side, with
		// the 2:1 shape kept.
		assertEquals(50, opts.outWidth);
		assertEquals(25, opts.outHeight);
	}

	@Test
	public void progressUpdaterFollowsTheOperation() throws Exception {
		ProgressUpdater up = new ProgressUpdater(activity, "Working");
		up.onStart(200);
		up.onUpdate(50, 200);
		up.UpdateVal();
		// 50 of 200 shows as 25, a percentage.
		assertEquals(25, up.getDlg().getProgress());
		up.Show();
		assertTrue(up.getDlg().isShowing());
		up.getDlg().cancel();
		idle();
		// Cancelling the dialog marks the updater cancelled once the looper has run.
		assertTrue(up.isCancel());
		up.onStop(false);
		assertFalse(up.getDlg().isShowing());
		// CheckAndStop reports true after the cancel and stop.
		assertTrue(up.CheckAndStop());
	}

	@Test
	public void screenWakerHoldsThenReleasesTheWakeLock() {
		ScreenWaker waker = ScreenWaker.LockWake(activity, "test", PowerManager.PARTIAL_WAKE_LOCK);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		waker.release();
		assertFalse(lock.isHeld());
		// A second release after the lock is freed must not throw.
		waker.release();
	}

	@Test
	public void stateBagKeepsValuesPerActivityClass() {
		assertSame(StateBag.application(), StateBag.application());
		StateBag bag = StateBag.viewState(Activity.class);
		bag.set("k", 5);
		// Looking up by the activity gives the same bag as looking up by its class.
		assertEquals(5, (int) StateBag.viewState(activity).get("k", 0));
		assertEquals("d", bag.get("other", "d"));
		bag.remove("k");
		assertEquals(0, (int) bag.get("k", 0));
		StateBag.removeViewState(activity);
		// removeViewState drops the bag, so the class then gets a new one.
		assertNotSame(bag, StateBag.viewState(Activity.class));
	}

	/** Logs the base activity's hooks. */
	public static class HookActivity extends AbsShcActivity {
		/**
		 * Static because Robolectric builds the instance; the test clears it before building.
		 */
		static final List<String> calls = new ArrayList<String>();

		protected void initialActivity() {
			// Records whether the window exists when initialActivity runs; the test expects that
			// it does.
			calls.add(getWindow() != null ? "initial" : "initial without window");
		}

		protected void saveData() {
			calls.add("save");
		}

		protected void restoreData() {
			calls.add("restore");
		}

		protected void destoryActivity() {
			calls.add("destroy");
		}
	}

	@Test
	public void absShcActivityCallsItsHooksInLifecycleOrder() {
		HookActivity.calls.clear();
		ActivityController<HookActivity> ctrl = Robolectric.buildActivity(HookActivity.class).setup();
		ctrl.get().viewState.set("draft", "x");
		ctrl.get().finishWithoutClearViewState();
		// finishWithoutClearViewState leaves the value in the class's bag.
		assertEquals("x", StateBag.viewState(HookActivity.class).get("draft", ""));
		ctrl.get().finish();
		// finish clears the bag, so the default comes back.
		assertEquals("", StateBag.viewState(HookActivity.class).get("draft", ""));
		assertNotNull(ctrl.get().findViewById(android.R.id.content, FrameLayout.class));
		ctrl.pause().stop().destroy();
		// Across setup, two finish calls and pause, stop and destroy, each hook runs once, in this
		// order.
		assertEquals("[initial, restore, save, destroy]", HookActivity.calls.toString());
	}
}
