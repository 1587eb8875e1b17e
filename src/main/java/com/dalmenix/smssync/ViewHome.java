/*
 * Builds the home screen of a navigation stack and runs the backup, restore, sync, homepage and
 * exit actions from its buttons. Backup first pushes a file-name view. When that view pops with
 * RESULT_OK, it starts LocalTransferService with isBackup true and a path in the save directory,
 * then pushes a ViewProgress. Restore lists the files in the save directory, lets the user pick
 * one and goes through restoreProcess, which starts the same service with isBackup false. Each
 * ViewProgress outcome is reported when that view pops, unless it was cancelled.
 */
package com.dalmenix.smssync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.galraria.ui.MessageBox;
import com.galraria.ui.NavbarCtrl;
import com.galraria.ui.ViewItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Comparator;

public class ViewHome extends ViewItem
{
	/**
	 * Parent cast to NavbarCtrl in onCreate; every follow-up view is pushed through it, so it is
	 * null until onCreate has run.
	 */
	private NavbarCtrl m_nav;
	
	private OnClickListener onBtnBackupClicked = new OnClickListener()
	{
		@Override
		public void onClick(View arg0) 
		{
			// Final so the nested pop callback can build the backup path in the same directory
			// once the name is known.
			final File appSaveDir;
			
			// If the lookup throws FileNotFoundException, backup stops before any view is pushed,
			// and the user only sees the no-sdcard tip.
			try
			{
				appSaveDir = Util.saveDir(true);
			}
			catch (final FileNotFoundException e)
			{
				MessageBox.exception(m_context, getString(R.string.app_name), getString(R.string.tips_no_external_sdcard));
				return;
			}
			
			// The callback gets the name view back when it pops; any result code other than
			// RESULT_OK ends the flow without starting the service.
			m_nav.pushItem(new ViewInputBackupInfo(), null, new NavbarCtrl.IOnPop()
			{
				@Override
				public void onPop(ViewItem item) 
				{
					ViewInputBackupInfo view = (ViewInputBackupInfo)item;
					
					if(Activity.RESULT_OK == view.getResultCode())
					{
						// The trimmed name from the input view is used as given, with no extension
						// added, as a child of appSaveDir.
						File saveFile = new File(appSaveDir, view.fileName());
						
						Intent itn = new Intent(m_context, LocalTransferService.class);
						// The extras isBackup and path use the same keys as restoreProcess, with
						// isBackup telling the two jobs apart.
						itn.putExtra("isBackup", true);
						itn.putExtra("path", saveFile.getAbsolutePath());
						m_context.startService(itn);
						
						m_nav.pushItem(new ViewProgress(getString(R.string.title_backuping)), 
								null, new NavbarCtrl.IOnPop()
								{
									@Override
									public void onPop(ViewItem item) 
									{
										ViewProgress view = (ViewProgress)item;
										// ViewProgress sets RESULT_CANCELED when the user stops
										// the job, so nothing is reported then; both success and
										// error endings arrive as RESULT_OK.
										if(view.getResultCode() != Activity.RESULT_CANCELED)
										{
											String err = view.lastErr();
											
											// An empty error string counts as success, just like
											// null.
											if((null == err) || "".equals(err))
											{
												MessageBox.alert(m_context, 
													getString(R.string.app_name), 
													view.succeedTips());
											}
											else
											{
												MessageBox.exception(m_context, 
													getString(R.string.app_name), 
													String.format(getString(R.string.tips_error_occur_s), 
														err));
											}
										}
									}
								});
					}
				}
			});
		}
	};
	
	private OnClickListener onBtnRestoreClicked = new OnClickListener()
	{
		// curSel is a field of the listener, set back to 0 with each click of the restore button so
		// that it matches the dialog's preselected item.
		private int curSel = 0;
		
		@Override
		public void onClick(View arg0) 
		{
			File dir = null;
			
			try
			{
				// Same directory lookup as backup but called with false; if it throws, restore
				// ends with the same tip.
				dir = Util.saveDir(false);
			}
			catch (final FileNotFoundException e)
			{
				MessageBox.exception(m_context, getString(R.string.app_name), getString(R.string.tips_no_external_sdcard));
				return;
			}
			
			// Only regular files are offered and subdirectories are skipped; listFiles gives null
			// if the directory can't be read, which the check below covers.
			final File[] dbfiles = dir.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname) 
				{
					return pathname.isFile();
				}
			});
			
			// With no files to offer, or a directory that cannot be listed, the message names the
			// directory that was searched.
			if(dbfiles == null || dbfiles.length == 0)
			{
				MessageBox.exception(m_context, getString(R.string.app_name), 
					String.format(getString(R.string.tips_no_support_file_to_restore_s), 
						dir.getAbsolutePath()));
				return;
			}
			
			//sort the files by modification time ascending
			Arrays.sort(dbfiles, new Comparator<File>()
			{
				@Override
				public int compare(File f1, File f2) 
				{
					long t1 = f1.lastModified();
					long t2 = f2.lastModified();
					// Compares explicitly instead of subtracting, so the long difference is never
					// narrowed to int.
					return (t1 < t2) ? -1 : ((t1 == t2) ? 0 : 1);
				}
			});
			
			// Names follow the sorted order, so the dialog index maps straight back to dbfiles;
			// the oldest file is at index 0 and preselected.
			String[] fileNames = new String[dbfiles.length];
			int i = 0;
			for(File f : dbfiles)
			{
				fileNames[i++] = f.getName();
			}
			
			AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);
			dlg.setTitle(getString(R.string.title_select_one_file_to_restore));
			curSel = 0;
			dlg.setSingleChoiceItems(fileNames, 0, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Only records the choice; nothing starts until OK is pressed.
					curSel = which;
				}
			});
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					// Read at OK time, so it is the last row tapped, or 0 if none was tapped.
					final String srcPath = dbfiles[curSel].getAbsolutePath();
					boolean isNeedWait = false;
					
					// Restore must wait when the default-SMS-app check is enabled and the current
					// default package differs from getPKGName(), compared ignoring case.
					if((DefaultSMSAppSet.isEnableDefaultSMSApp())
							&&!(DefaultSMSAppSet.getPKGName().equalsIgnoreCase(DefaultSMSAppSet.getCurrent(m_context))))
					{
						isNeedWait = true;
					}
					
					if(isNeedWait)
					{
						// The alert's button handler checks the current default again. The restore
						// starts only if it now matches getPKGName; otherwise a failure alert is
						// shown and nothing is restored.
						MessageBox.alert(m_context, 
							getString(R.string.app_name), 
							getString(R.string.set_defualt_sms_app),
							new DialogInterface.OnClickListener() 
							{
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									String currentDefaultSMSApp = DefaultSMSAppSet.getCurrent(m_context);
									if(!(DefaultSMSAppSet.getPKGName().equalsIgnoreCase(currentDefaultSMSApp)))
									{
										MessageBox.alert(m_context, 
											getString(R.string.app_name), 
											getString(R.string.fail_to_set_defualt_sms_app));
									}
									else
									{
										restoreProcess(srcPath);
									}
								}
							});
						// These two calls run right after the alert is shown, while it is still
						// waiting for its button.
						DefaultSMSAppSet.getFirstSMSApp(m_context);
						DefaultSMSAppSet.changeDefaultSMSApp(m_context);
					}
					else
					{
						restoreProcess(srcPath);
					}
				}
			});
			dlg.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					
				}
			});
			dlg.show();
		}
	};
	
	/**
	 * Starts the service in restore mode on srcPath and pushes a ViewProgress. On pop,
	 * revertChangeFirstSMSApp runs first for every outcome, cancel included; then success or the
	 * error is shown unless the job was cancelled.
	 */
	private void restoreProcess(final String srcPath)
	{
		Intent itn = new Intent(m_context, LocalTransferService.class);
		itn.putExtra("isBackup", false);
		itn.putExtra("path", srcPath);
		m_context.startService(itn);
		
		m_nav.pushItem(new ViewProgress(getString(R.string.title_restoring)), 
				null, new NavbarCtrl.IOnPop()
				{
					@Override
					public void onPop(ViewItem item) 
					{
						DefaultSMSAppSet.revertChangeFirstSMSApp(m_context);
						
						ViewProgress view = (ViewProgress)item;
						if(view.getResultCode() != Activity.RESULT_CANCELED)
						{
							String err = view.lastErr();
							
							if((null == err) || "".equals(err))
							{
								MessageBox.alert(m_context, 
									getString(R.string.app_name), 
									view.succeedTips());
							}
							else
							{
								MessageBox.exception(m_context, 
									getString(R.string.app_name), 
									String.format(getString(R.string.tips_error_occur_s), 
										err));
							}
						}
					}
				});
	}

	@Override
	protected void onCreate() 
	{
		// Must be set before any button is clicked, since every push goes through m_nav.
		m_nav = (NavbarCtrl)m_parent;
		
		setContentView(R.layout.view_home);
		
		// If the package lookup fails or returns null, the label shows only this prefix.
		String versionDis = "Version: ";
		try
		{
			PackageManager manager = m_context.getPackageManager();
			if(null != manager)
			{
				PackageInfo info = manager.getPackageInfo(m_context.getPackageName(), 0);
				if(null != info)
					versionDis += info.versionName;
			}
		}
		catch (final NameNotFoundException e)
		{
		}
		((TextView)findViewById(R.id.lbVersion)).setText(versionDis);
		
		findViewById(R.id.btnBackup).setOnClickListener(onBtnBackupClicked);
		
		findViewById(R.id.btnRestore).setOnClickListener(onBtnRestoreClicked);
		
		// Sync opens SyncActivity as its own activity instead of pushing onto m_nav.
		findViewById(R.id.btnSync).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				Intent itn = new Intent(m_context, SyncActivity.class);
				m_context.startActivity(itn);
			}
		});
		
		findViewById(R.id.btnHomepage).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				m_context.startActivity(new Intent(Intent.ACTION_VIEW, 
					Uri.parse("http://www.vendor-home.example")));
			}
		});
		
		findViewById(R.id.btnExit).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				// Exit asks first; only the confirm button finishes the host, which assumes
				// m_context is an Activity.
				MessageBox.question(m_context, getString(R.string.app_name), 
					String.format(getString(R.string.confirm_exit_app), getString(R.string.app_name)),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							((Activity)m_context).finish();
						}
					});
			}
		});
	}

	/**
	 * Nothing is needed on start, stop or destroy, since this view registers nothing that must be
	 * released.
	 */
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
	}
}
