/*
 * Asks for a backup file name, prefilled with backup- and the current local time as
 * yyyyMMdd-HHmmss. OK trims the input and rejects an empty name with an error tip. Otherwise it
 * sets RESULT_OK and pops itself, after which fileName() returns the trimmed name.
 */
package com.dalmenix.smssync;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.galraria.ui.MessageBox;
import com.galraria.ui.NavbarCtrl;
import com.galraria.ui.ViewItem;

import java.text.SimpleDateFormat;

public class ViewInputBackupInfo extends ViewItem
{
	/**
	 * Null until OK is first pressed; an empty value is stored too, but the view only pops once
	 * the value is non-empty.
	 */
	private String m_fileName;
	private EditText m_txtFileName;
	
	public String fileName() 
	{
		return m_fileName;
	}	

	@Override
	protected void onCreate() 
	{	
		setContentView(R.layout.view_save);
		
		m_txtFileName = (EditText)findViewById(R.id.txtFileName);
		m_txtFileName.setText(String.format("backup-%s", new SimpleDateFormat("yyyyMMdd-HHmmss").format(System.currentTimeMillis())));
		
		findViewById(R.id.btnOK).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View arg0) 
			{
				m_fileName = m_txtFileName.getText().toString().trim();
				if(m_fileName.equals(""))
				{
					MessageBox.exception(m_context, 
						getString(R.string.app_name), 
						getString(R.string.tips_no_file_name));
				}
				else
				{
					setResult(Activity.RESULT_OK);
					((NavbarCtrl)m_parent).popItem();
				}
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
	}

}
