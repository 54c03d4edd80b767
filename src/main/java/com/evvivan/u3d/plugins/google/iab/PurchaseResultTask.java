/*
 * Unpacks an activity result that arrives as a string and hands it to the billing helper. The
 * string is split on "|||", the request and result codes are parsed, the third part is
 * Base64-decoded into a Parcel, and an Intent is read from it, then all three go to
 * owner.helper.handleActivityResult.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.content.Intent;
import android.os.Parcel;

class PurchaseResultTask implements Runnable
{
	final BillingBridge owner;
	private final String packedResult;
	
	PurchaseResultTask(BillingBridge bridge, String packedResult)
	{
		this.owner = bridge;
		this.packedResult = packedResult;
	}
	
	@Override
	public void run()
	{
		// packed as requestCode|||resultCode|||encoded parcel holding the result Intent
		String[] parts = packedResult.split("\\|\\|\\|");
		// With fewer than three parts nothing happens. Non-numeric codes throw
		// NumberFormatException out of run, because parsing sits outside the try.
		if(parts != null && parts.length > 2){
			int reqCode = Integer.parseInt(parts[0]);
			int resCode = Integer.parseInt(parts[1]);
			String data = parts[2];
			
			
			Parcel parcel = null;
			try
			{
				byte[] d = Base64Decoder.decode(data);
				if(d != null){
					parcel = Parcel.obtain();
					if(parcel != null){
						parcel.unmarshall(d, 0, d.length);
						// Rewinds to the start after unmarshall so that readValue reads from the
						// first byte.
						parcel.setDataPosition(0);
					
						Intent i = (Intent)parcel.readValue(Intent.class.getClassLoader());
						if(i != null){
							owner.helper.handleActivityResult(reqCode, resCode, i);
						}
					}
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally{
				if(parcel != null){
					// Returns the parcel to the pool even when decoding or reading failed.
					parcel.recycle();
				}
				
			}		
		}
	}
}
