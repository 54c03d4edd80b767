/*
 * Round-trips objects through Java serialization and checks the device manufacturer. serialize
 * writes an object with ObjectOutputStream into a byte array, and deserialize reads one back. Both
 * return null for null input or when any exception is caught and printed. Both close their streams
 * and ignore errors raised while closing.
 */
package com.evvivan.u3d.plugins.google.iab;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

class ObjectSerializer
{
	static boolean isAmazonDevice()
	{
		// Case-insensitive comparison. A null manufacturer gives false.
		return Build.MANUFACTURER != null ? Build.MANUFACTURER.equalsIgnoreCase("amazon") : false;
	}
	
	static byte[] serialize(Object object){
		if(object == null){
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		ObjectOutput out = null;  
		byte[] bytes = null;
		try {  
		  out = new ObjectOutputStream(baos);   
		  out.writeObject(object);  
		  bytes = baos.toByteArray();      
		} catch(Exception e){
			e.printStackTrace();
		}
		finally{		
			
			try {  
				if (out != null) {  
					out.close();  
				}  
			} catch (IOException ex) {  
				// ignore close exception  
			}  
			try {  
				baos.close();  
			} catch (IOException ex) {  
				// ignore close exception  
			}  
		}
		
		return bytes;
	}
	
	static Object deserialize(byte[] bytes){
		if(bytes == null){
			return null;
		}
		Object result = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);  
		ObjectInputStream ois = null;        
		try {
			ois = new ObjectInputStream(bais);
			// An unknown class or a corrupt stream is caught below and leaves result null.
			result = ois.readObject();
		} catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try {  
				bais.close();  
			} catch (IOException ex) {  
				// ignore close exception  
			}  
			
			if(ois != null){
			
				try {  
					ois.close();  
				} catch (IOException ex) {  
					// ignore close exception  
				}  
			}
		}
		return result;
	}
}
