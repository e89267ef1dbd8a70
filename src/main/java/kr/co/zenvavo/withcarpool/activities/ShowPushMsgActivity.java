/*
 * Shows a pushed message as a dialog in a title-less, transparent window that can appear over the
 * lock screen and turn the display on. The message text and a target URL arrive as the intent
 * extras "msg" and "toUrl". The dialog cannot be cancelled, so pressing OK is the only way out: it
 * closes this activity and starts MainActivity with the same "toUrl" extra.
 */
package kr.co.zenvavo.withcarpool.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import kr.co.zenvavo.withcarpool.R;

public class ShowPushMsgActivity extends Activity {
	@Override
	public void onCreate(Bundle saveInstance) {
		super.onCreate(saveInstance);
		
		// Window features must be requested before any content is attached, so this comes before
		// the dialog is built.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));			
		
		final String msg=getIntent().getStringExtra("msg");
		final String toUrl=getIntent().getStringExtra("toUrl");
		
		final Activity activity=this;
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		Dialog dialog=builder
							.setMessage(msg)
							.setCancelable(false)
							.setPositiveButton(getString(R.string.msg_ok), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									dialogInterface.dismiss();						
									finish();
									
					                ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
					                List<ActivityManager.RunningTaskInfo> list=am.getRunningTasks(100);
									for(int i=0; i<list.size(); i++) {
										if(list.get(i).baseActivity.getClassName().equals(MainActivity.class.getName())) {
											break;
										}
									}									
									
				                	// With CLEAR_TOP and SINGLE_TOP together, an existing
				                	// MainActivity in the task has the activities above it cleared
				                	// and receives this intent itself, rather than a second
				                	// instance being created.
				                	Intent intent2send = new Intent(activity, MainActivity.class);
				                	intent2send.setFlags(
				                			Intent.FLAG_ACTIVITY_CLEAR_TOP | 
				                			Intent.FLAG_ACTIVITY_SINGLE_TOP);
				                	intent2send.putExtra("toUrl", toUrl);
				                	activity.startActivity(intent2send);
								}
							})
							.create();
		dialog.show();
	}
}
