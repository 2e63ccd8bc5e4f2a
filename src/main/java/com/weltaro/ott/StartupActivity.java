/*
 * Checks a pass code before playback: it uses the saved code, or asks for one in a dialog.
 * AuthTask checks the code off the main thread, where an empty reply means success. On success it
 * sends a session start, opens MainActivity, saves the code and finishes. Any other reply is shown
 * as an error, and the prompt opens again.
 */
package com.weltaro.ott;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.weltaro.ott.netapi.ApiRequest;

public class StartupActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A null here means no code was ever saved, so the user is prompted.
		String savedPassCode = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("passCode", null);
		if (savedPassCode != null) {
			new AuthTask().execute(savedPassCode);
		} else {
			showInputDialog();
		}
	}
	
	private void showInputDialog() {
		final EditText input = new EditText(this);
		
		input.setHint(R.string.input_passcode);
		input.setSingleLine(true);
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setView(input)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
			        String passCode = input.getText().toString();
			        input.setText("");
			        new AuthTask().execute(passCode);
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancelling the prompt closes the activity without opening the player.
					StartupActivity.this.finish();
				}
			})
			.show();
	}
	
	class AuthTask extends AsyncTask<String, Void, String> {
		private String passCode;
		
		@Override
	    protected String doInBackground(String... params) {
			// Kept in a field so onPostExecute can save the exact code that passed.
			passCode = params[0];
			String ret = new ApiRequest().authPassCode(passCode);
			
			// The reply is empty when the code is accepted; any other text is the error message
			// shown later.
			if (ret.equals(""))
				new ApiRequest().sendSessionStart(passCode);
			
			return ret;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	        if (result.equals("")) {
	        	Intent it = new Intent(getApplicationContext(), MainActivity.class);
	        	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(it);
	        	
				// The code is saved only after it passes, so the next launch skips the prompt.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.edit().putString("passCode", passCode).commit();
	        	
	        	finish();
	        } else {
	        	new AlertDialog.Builder(StartupActivity.this)
					.setTitle(R.string.passcode_error)
					.setMessage(result)
					.setCancelable(false)
					.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							// Dismissing the error reopens the prompt, so retries go on until a
							// code passes or the user cancels.
							showInputDialog();
						}
					})
					.show();
	        }
	    }
	}
}
