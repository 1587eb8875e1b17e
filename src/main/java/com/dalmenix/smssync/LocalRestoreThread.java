/*
 * Restores messages from a local backup file into the phone's store on a worker thread, holding a
 * partial wake lock so the CPU keeps running. Each row read through LocalDB is written with
 * MMSWriter unless it already exists. Progress goes to ViewProgress after every row, and the
 * owning service is stopped when the run ends.
 */
package com.dalmenix.smssync;

import android.app.Service;
import android.os.PowerManager;
import android.util.Log;

import com.galraria.ui.ScreenWaker;

import java.io.File;
import java.io.IOException;

public class LocalRestoreThread  extends Thread{
	public LocalRestoreThread(Service context, File file) {
		m_context = context;
		m_file = file;
	}
	
	@Override
	public void run() {
		ScreenWaker waker = 
				ScreenWaker.LockWake(m_context, this.getClass().getName(), PowerManager.PARTIAL_WAKE_LOCK);
		
		LocalDB db = null;
		
		try{
			db = new LocalDB(m_context, m_file.getPath());
			
			try{
				db.open();
			}
			catch(LocalDB.LocalDBException ex){
				Log.e(this.getClass().getName(), "", ex);
				ViewProgress.errorOccurred(
                        m_context, 
						String.format("could not open %s. %s", 
								m_file.getAbsolutePath(), ex.getMessage()));
				return;
			}
			
			int total = db.beginQuery();
			int suc = 0, ignored = 0;
			MMSWriter writer = new MMSWriter(m_context);
			try{
				while(db.nextSMS()){
					// Checked once per row so that the interrupt sent by the service's onDestroy
					// ends the loop; interrupted() also clears the flag.
					if(interrupted()){
						ViewProgress.errorOccurred(m_context, "");
						return;
					}
					
					Mms msg = db.currentSMS();
					if(msg == null){
						break;
					}
					
					if(!writer.exist(msg)){
						writer.save2db(msg);
						++suc;
					}
					else{
						++ignored;
					}
					
					ViewProgress.updateProgress(m_context, 
							suc + ignored, total - 1);
				}
				
				// The reported count includes rows skipped because they were already present.
				ViewProgress.succeed(
	       			 m_context,
	       			 String.format(m_context.getString(R.string.tips_restore_suc_d), 
	       					 suc + ignored));
			}
			catch (IOException ex) {
				Log.e(this.getClass().getName(), "", ex);
				ViewProgress.errorOccurred(m_context, ex.getMessage());
			}
		}
		catch(Exception ex){
			Log.e(this.getClass().getName(), "", ex);
			ViewProgress.errorOccurred(m_context, ex.getMessage());
		}
		finally{
			if(waker != null){
				waker.release();
			}
			
			if(db != null){
				db.close();
			}
			
			// This also runs on the early returns, so an open failure or interruption still stops
			// the service.
			m_context.stopSelf();
		}
	}
	
	private Service m_context;
	private File m_file;
}
