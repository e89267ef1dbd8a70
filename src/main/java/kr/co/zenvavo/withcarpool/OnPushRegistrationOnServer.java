package kr.co.zenvavo.withcarpool;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import kr.co.zenvavo.withcarpool.net.BaseData;
import kr.co.zenvavo.withcarpool.net.OnDataLoading;
import kr.co.zenvavo.withcarpool.net.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loading callback that records on the device whether the server accepted the push registration.
 */
public class OnPushRegistrationOnServer implements OnDataLoading {
	private Context context;
	private int registerKey;
	
	public OnPushRegistrationOnServer(Context context, int registerKey) {
		this.context=context;
		this.registerKey=registerKey;
	}

	@Override
	public void onLoaded(int key, int result, BaseData data) {
		// A different key, a result other than RESULT_OK or an unparsable body all leave this
		// false, and the flag is then written as false for every callback.
		boolean isSuccess=false;
		if(registerKey==key && result==ResponseData.RESULT_OK) {
			try {
				JSONObject json=new JSONObject((String)data.getBody());
				isSuccess=json.getBoolean("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		GCMRegistrar.setRegisteredOnServer(context, isSuccess);
	}

}
