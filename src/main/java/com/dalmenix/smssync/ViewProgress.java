/*
 * Shows progress for a running job and closes itself when told the job ended. The static methods
 * send package-scoped broadcasts on one action. On a progress message, the receiver registered in
 * onCreate updates the bar; on an end message it stores the error or the success tip, sets
 * RESULT_OK and pops the view. Back, through the onKeyBack attribute, asks for confirmation, then
 * stops LocalTransferService, sets RESULT_CANCELED and pops. Callers read lastErr and succeedTips
 * after the pop.
 */
package com.dalmenix.smssync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galraria.ui.MessageBox;
import com.galraria.ui.NavbarCtrl;
import com.galraria.ui.ViewItem;

public class ViewProgress extends ViewItem
{
	private String m_title;
	private TextView m_lbProgress;
	private ProgressBar m_progress;
	
	private BroadcastReceiver m_updateProgressReceiver;
	/**
	 * Action is derived from the class name, and setPackage on each send limits delivery to this
	 * package.
	 */
	private static final String 
	BROADCAST_UPDATE_PROGRESS = ViewProgress.class.getName() + ".BROADCAST_UPDATE_PROGRESS";
	
	/**
	 * cur and total are sent as given; the receiver ignores updates whose total is 0.
	 */
	public static void updateProgress(final Context context, final int cur, final int total)
	{
		Intent itn = new Intent(BROADCAST_UPDATE_PROGRESS);
		itn.setPackage(context.getPackageName());
		itn.putExtra("isEnd", false);
		itn.putExtra("cur", cur);
		itn.putExtra("total", total);
		context.sendBroadcast(itn);
	}
	
	/**
	 * With isEnd and isErr both true, the receiver keeps err and leaves the success tip null.
	 */
	public static void errorOccurred(final Context context, final String err)
	{
		Intent itn = new Intent(BROADCAST_UPDATE_PROGRESS);
		itn.setPackage(context.getPackageName());
		itn.putExtra("isEnd", true);
		itn.putExtra("isErr", true);
		itn.putExtra("err", err);
		context.sendBroadcast(itn);
	}
	
	/**
	 * isErr false makes the receiver keep tipsStr and leave m_lastErr null, which callers read as
	 * success.
	 */
	public static void succeed(final Context context, final String tipsStr)
	{
		Intent itn = new Intent(BROADCAST_UPDATE_PROGRESS);
		itn.setPackage(context.getPackageName());
		itn.putExtra("isEnd", true);
		itn.putExtra("isErr", false);
		itn.putExtra("tipsStr", tipsStr);
		context.sendBroadcast(itn);
	}
	
	private String m_lastErr;
	public String lastErr() 
	{
		return m_lastErr;
	}
	
	private String m_tipsStr;
	public String succeedTips()
	{
		return m_tipsStr;
	}
	
	public ViewProgress(String title)
	{
		m_title = title;
	}

	@Override
	protected void onCreate() 
	{
		setContentView(R.layout.view_progress);
		
		((TextView)findViewById(R.id.lbTitle)).setText(m_title);
		
		m_progress = (ProgressBar)findViewById(R.id.proProgress);
		m_progress.setMax(100);
		
		m_lbProgress = (TextView)findViewById(R.id.lbProgress);
		m_lbProgress.setText("SMS: 0/0");
		
		m_updateProgressReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				boolean isEnd = intent.getBooleanExtra("isEnd", false);
				
				if(!isEnd)
				{
					int total = intent.getIntExtra("total", 0);
					int cur = intent.getIntExtra("cur", 0);
					
					if(total != 0)
					{
						// Percent against a max of 100, truncated: cur 3 of total 8 gives
						// 0.375*100 = 37.5, cast to 37. The total check above skips dividing by
						// zero.
						m_progress.setProgress((int)(((double)cur/(double)total)*100d));
						m_lbProgress.setText(String.format("SMS: %d/%d", cur, total));
					}
				}
				else
				{
					boolean isErr = intent.getBooleanExtra("isErr", false);
					
					if(isErr)
					{
						m_lastErr = intent.getStringExtra("err");
					}
					else
					{
						m_tipsStr = intent.getStringExtra("tipsStr");
					}
					
					// RESULT_OK marks both success and error endings; callers tell them apart
					// through lastErr.
					ViewProgress.this.setResult(Activity.RESULT_OK);
					
					((NavbarCtrl)m_parent).popItem();
				}
			}
		};
		((Activity)m_context).registerReceiver(m_updateProgressReceiver, new IntentFilter(BROADCAST_UPDATE_PROGRESS));
		
		attributes().put("onKeyBack", new Runnable() 
		{	
			@Override
			public void run() 
			{
				MessageBox.question(m_context, 
					getString(R.string.app_name), 
					getString(R.string.tips_confirm_stop_cur_op), 
					new DialogInterface.OnClickListener() 
					{	
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							// The service is stopped before the pop, and RESULT_CANCELED tells
							// callers to report nothing.
							m_context.stopService(new Intent(m_context, LocalTransferService.class));
							setResult(Activity.RESULT_CANCELED);
							((NavbarCtrl)m_parent).popItem();
						}
					});
			}
		});
	}

	@Override
	protected void onStart() 
	{
	}

	@Override
	protected void onStop() 
	{
	}

	@Override
	protected void onDestory() 
	{
		// The null check covers a destroy without onCreate having registered the receiver.
		if(null != m_updateProgressReceiver)
			((Activity)m_context).unregisterReceiver(m_updateProgressReceiver);
	}
}
