/*
 * Lets a remote phone control the tracker by SMS. When SMS control is enabled, onReceive turns
 * each incoming PDU into a message and accepts it only if it holds one of the
 * GPSTRACKERGTS,START/STOP/SEND/CONF markers, the configured code if one is set, and comes from
 * the configured sender if one is set. isSmsCommand stores the matched keyword in the shared
 * command field; handleCommand then validates the comma-separated fields, starts or stops
 * GPSStartService, reads the latest stored location or rewrites the OpenGTS settings, and replies
 * by SMS with the result or the error text.
 */
package com.selrania.gpstrackergtsfree.sms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.selrania.gpstrackergtsfree.R;
import com.selrania.gpstrackergtsfree.database.LocationDatabase;
import com.selrania.gpstrackergtsfree.location.GPSStartService;
import com.selrania.gpstrackergtsfree.utilities.AppLogger;
import com.selrania.gpstrackergtsfree.utilities.DateFormatter;
import com.selrania.gpstrackergtsfree.utilities.InputValidator;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class SMSReceiver extends BroadcastReceiver 
{
	final SmsManager smsManager = SmsManager.getDefault();
	String tag = "SMSReceiver";
	/**
	 * Body of the PDU being processed; onReceive sets it before isSmsCommand, the validators count
	 * commas in it and handleCommand splits it.
	 */
	String messageBody;
	/**
	 * Keyword set by the last successful isSmsCommand call; onReceive passes it to handleCommand
	 * right after, so those two calls must stay in that order.
	 */
	String command = "";
	
	/**
	 * Matches case-insensitively anywhere in the text, testing START, STOP, SEND, CONF in that
	 * order, so a message holding several markers counts as the first one. On no match the command
	 * field keeps its old value, but returning false keeps handleCommand from running.
	 */
	private Boolean isSmsCommand(String msg) {

		Boolean IsSMSCommand = false;
		if (msg.toUpperCase(Locale.US).contains("GPSTRACKERGTS,START")) {
			command = "START";
			IsSMSCommand = true;
		} else if (msg.toUpperCase(Locale.US).contains("GPSTRACKERGTS,STOP")) {
			command = "STOP";
			IsSMSCommand = true;
		} else if (msg.toUpperCase(Locale.US).contains("GPSTRACKERGTS,SEND")) {
			command = "SEND";
			IsSMSCommand = true;
		} else if (msg.toUpperCase(Locale.US).contains("GPSTRACKERGTS,CONF")) {
			command = "CONF";
			IsSMSCommand = true;
		}

		return IsSMSCommand;
	}
	/**
	 * Accepts START, STOP and SEND messages with exactly four commas whose fifth field is "1".
	 * Example: "GPSTRACKERGTS,START,x,1,1" has four commas and inputData[4] is "1", so it returns
	 * "OK"; with "2" as fifth field it returns the version error. Any other return value is error
	 * text that handleCommand sends back to the sender.
	 */
	private String validateCommand(String msg, Context context){
		Integer commaCount = 0;
		String validationStatus = "";
		
		for(int i = 0; i < this.messageBody.length(); i++){
			if( this.messageBody.charAt(i) == ','){
				commaCount = commaCount + 1;
			}
		}
		
		// The -1 limit keeps trailing empty fields, so "a,b,c,d," yields five elements with an
		// empty last one, which fails the version test.
		String[] inputData = msg.split(",", -1);
		
		// Fewer than five fields skips the version check, but then the comma count cannot be four,
		// so the count error is returned.
		if(inputData.length < 5 || inputData[4].equals("1")){
			
			if(commaCount.equals(4)){
				validationStatus = "OK";
		    }else{
		    	AppLogger.log(tag, "Not valid command number of section is " + commaCount.toString(), context, false);
		    	validationStatus = "Not valid command number of section is " + commaCount.toString();
		    }
		}else{
			String errorMsg = "Not a valid version";
			AppLogger.log(tag, errorMsg, context, false);
			validationStatus = "Not a valid version";
		}
		return validationStatus;
	}
	private void handleCommand(String command, String phoneNr, Context context){
		
		DateFormatter df = new DateFormatter();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The interval is stored as a string with "180" as default; a non-numeric value throws
		// here, and the catch in onReceive logs it.
		Long updateInterval = Long.parseLong(settings.getString("UpdateInterval", "180"));
		
		AppLogger.log(tag, "SMS command recived "+ command, context, false);
		
		if(command.equals("START")){
			// start service
			AppLogger.log(tag, "Incomming start SMS with data " + this.messageBody, context, false);
			SmsManager smsManager = SmsManager.getDefault();
			String commandSuccessful = validateCommand(this.messageBody, context);

			if(commandSuccessful == "OK"){
				try {
					// split message body
					String[] fields = this.messageBody.split(",");
					//fields[3] = send text notification when 1
					//fields[4] = version number 1
					Intent service = new Intent(context, GPSStartService.class);
					// The interval goes to GPSStartService as a Long extra named "minTimeMillis".
					service.putExtra("minTimeMillis", updateInterval);
					context.startService(service);
					
					// send incomming sms notification if requested 
				    if(fields[3].equals("1")){
					 	// Field 3 equal to "1" asks for a confirmation reply; otherwise a
					 	// successful START sends nothing back.
					 	AppLogger.log(tag, "SMS sent to phone number " + phoneNr, context, false);
						smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS, GPSTrackerGTS started successfully", null, null);
			    	}
				}
				catch (Exception e) {
					AppLogger.log(tag, "SMS with exception message "+ e.getMessage() +" sent to number " + phoneNr, context, true);
					smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS " + e.getMessage(), null, null);	
				}
			}else{
				smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS " + commandSuccessful, null, null);
			}	
		}
		else if(command.equals("STOP")){
			// stop service
			AppLogger.log(tag, "Incomming stop SMS with data " + this.messageBody, context, false);
			SmsManager smsManager = SmsManager.getDefault();
			String commandSuccessful = validateCommand(this.messageBody, context);
			
			
			if(commandSuccessful == "OK"){
				try {
					// split message body
					String[] fields = this.messageBody.split(",");
					//fields[3] = send text notification when 1
					//fields[4] = version number 1
					Intent service = new Intent(context, GPSStartService.class);
					service.putExtra("minTimeMillis", updateInterval);
					context.startService(service);
					context.stopService(service);
					
					//check if notification is requested
				    if(fields[3].equals("1")){
				    	// As with START, field 3 equal to "1" requests a reply confirming the
				    	// stop.
				    	AppLogger.log(tag, "SMS sent to phone number " + phoneNr, context, false);
				    	smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS, GPSTrackerGTS stopped successfully", null, null);
				    }
				}
				catch (Exception e) {
					AppLogger.log(tag, "SMS with exception message "+ e.getMessage() +" sent to number " + phoneNr, context, false);
					smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS " + e.getMessage(), null, null);
				}
			}else{
				smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS " + commandSuccessful, null, null);
			}		
		}
		else if(command.equals("SEND")){
			//get location data
			AppLogger.log(tag, "Incomming send SMS with data " + this.messageBody, context, false);
			SmsManager smsManager = SmsManager.getDefault();
			String commandSuccessful = validateCommand(this.messageBody, context);

			if(commandSuccessful == "OK"){
				try {
					String locationData = "";
					//init database and get last location stored in database
					LocationDatabase locDb = new LocationDatabase(context);
					locDb.open();
					// Columns 1, 2 and 9 of the newest row feed the latitude, longitude and date
					// lines; column 9 must hold a number as text for Long.valueOf before
					// formatting.
					Cursor cursor = locDb.queryLatestLocation();
					cursor.moveToFirst();
					if(cursor != null) {
						// An empty table produces the no-location message instead, so the sender
						// still gets a reply.
						if (cursor.getCount() > 0) {
							locationData += context.getString(R.string.latitude_) + cursor.getString(1) + "\n";
							locationData += context.getString(R.string.longitude_) + cursor.getString(2) + "\n";
							locationData += context.getString(R.string.date_) + df.format(Long.valueOf(cursor.getString(9)));
						}else{
							locationData = context.getString(R.string.no_location_found_please_try_later);
						}
					}
					cursor.close();
					locDb.close();
					// send sms
					AppLogger.log(tag, "SMS with data " + locationData + " sent to phone number " + phoneNr, context, false);
					// This reply is the bare location text, without the "SMS from GPSTrackerGTS"
					// prefix the other replies carry.
					smsManager.sendTextMessage(phoneNr, null, locationData, null, null);
				}
				catch (Exception e) {
					AppLogger.log(tag, "SMS with exception message "+ e.getMessage() +" sent to number " + phoneNr, context, true);
					smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS " + e.getMessage(), null, null);
				}
			}else{
				smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS " + commandSuccessful, null, null);
			}
		}
		else if(command.equals("CONF")){
			// Configure service
			AppLogger.log(tag, "Incomming configuration SMS with data " + this.messageBody, context, false);
			SmsManager smsManager = SmsManager.getDefault();
			
			String commandSuccessful = validateConfigCommand(this.messageBody, context);
			
			
			if(commandSuccessful == "OK"){
				try {
					// split message body
					String[] fields = this.messageBody.split(",");
					//fields[3] = OpenGTS IP/DNS
					//fields[4] = OpenGTS Server port
					//fields[5] = OpenGTS Server Path
					//fields[6] = OpenGTS DeviceID
					//fields[7] = OpenGTS SSL mode: 1 (SSL, all certificates), 2 (SSL), otherwise no SSL
					//fields[8] = Service setting, AS enables autostart
					//fields[9] = send text notification when 1
					//fields[10]= Version 1

					// start Service
					Intent service = new Intent(context, GPSStartService.class);
					service.putExtra("minTimeMillis", updateInterval);
					context.startService(service);
					// stop service
					context.stopService(service);
					
					//save settings
					SharedPreferences.Editor edSaveConfig = settings.edit();
					
					// Only the exact uppercase "AS" enables autostart; the validator has already
					// checked this field with isValidServiceCommand.
					if(fields[8].equals("AS")){
						edSaveConfig.putBoolean("AutostartService", true);
					}
					else{
						edSaveConfig.putBoolean("AutostartService", false);
					}
					
					// A successful CONF turns on uploading to the OpenGTS server whatever its
					// other fields say.
					edSaveConfig.putBoolean("UploadDataToGTS", true);
					// Host, port, path and device id are trimmed before saving, so spaces around
					// the commas in the SMS do not end up in the settings.
					edSaveConfig.putString("OpenGTSServer", fields[3].trim());
					edSaveConfig.putString("OpenGTSServerPort", fields[4].trim());
					edSaveConfig.putString("OpenGTSServerPath", fields[5].trim());
					edSaveConfig.putString("OpenGTSServerdeviceId", fields[6].trim());
					
					// Field 7: "1" enables SSL and accepting all certificates, "2" enables SSL
					// only, any other value disables both.
					if(fields[7].equals("1")){
						edSaveConfig.putBoolean("UseSSL", true);
						edSaveConfig.putBoolean("UseSSLAllCert", true);
					}
					else if(fields[7].equals("2")){
						edSaveConfig.putBoolean("UseSSL", true);
						edSaveConfig.putBoolean("UseSSLAllCert", false);
					}
					else{
						edSaveConfig.putBoolean("UseSSL", false);
						edSaveConfig.putBoolean("UseSSLAllCert", false);
					}
					edSaveConfig.commit();
					service.putExtra("minTimeMillis", updateInterval);
					context.startService(service);
					
					//check if notification is requested
				    if(fields[9].equals("1")){
				    	// Field 9 equal to "1" requests the confirmation reply; field 10 is the
				    	// version already checked by the validator.
				    	AppLogger.log(tag, "SMS with data 'SMS from GPSTrackerGTS, GPSTrackerGTS configured successfully' sent to phone number " + phoneNr, context, false);
						smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS, GPSTrackerGTS configured successfully", null, null);
					}
				}
				catch (Exception e) {
					AppLogger.log(tag, "SMS with exception message "+ e.getMessage() +" sent to number " + phoneNr, context, true);
					smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS " + e.getMessage(), null, null);
					
				}
			}else{
				smsManager.sendTextMessage(phoneNr, null, "SMS from GPSTrackerGTS " + commandSuccessful, null, null);
			}
		}
	}
	/**
	 * Requires exactly ten commas, version "1" in field 10, a host in field 3 accepted as IP or
	 * hostname, a valid port in field 4 and a valid service command in field 8; the first failing
	 * check picks the error text. Fields 5 and 6 are not checked. Example:
	 * "GPSTRACKERGTS,CONF,code,host,8080,path,dev,2,AS,1,1" has ten commas and passes if
	 * InputValidator accepts those values.
	 */
	private String validateConfigCommand(String msg, Context context) {
		Integer commaCount = 0;
		String validationStatus = "";
		
		for (int i = 0; i < this.messageBody.length(); i++) {
			if (this.messageBody.charAt(i) == ',') {
				commaCount = commaCount + 1;
			}
		}
		
		if (commaCount.equals(10)) {
			InputValidator validator = new InputValidator();
			// Without a limit, split drops trailing empty strings, so a message ending in a comma
			// has fewer than eleven elements and inputData[10] throws; onReceive's catch logs that
			// exception.
			String[] inputData = msg.split(",");

			if (inputData[10].equals("1")) {

				if (validator.isValidIp(inputData[3]) || validator.isValidHostname(inputData[3])) {

					if (validator.isValidPort(inputData[4])) {

						if (validator.isValidServiceCommand(inputData[8])) {
							validationStatus = "OK";
						} else {
							String errorMsg = "Not a valid service command";
							AppLogger.log(tag, errorMsg, context, false);
							validationStatus = "Not a valid service command";
						}
					} else {
						String errorMsg = "Not a valid port";
						AppLogger.log(tag, errorMsg, context, false);
						validationStatus = "Not a valid port";
					}
				} else {
					String errorMsg = "Not a valid IP or DNS name";
					AppLogger.log(tag, errorMsg, context, false);
					validationStatus = "Not a valid IP or DNS name";
				}
			} else {
				String errorMsg = "Not a valid version";
				AppLogger.log(tag, errorMsg, context, false);
				validationStatus = "Not a valid version";
			}
		}
		else{
			String errorMsg = "Not valid command number of section is " +commaCount.toString();
			AppLogger.log(tag, errorMsg, context, false);
			validationStatus = "Not valid command number of section is " +commaCount.toString();
		}
		return validationStatus;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		//---get the SMS message passed in---
		Bundle bundle = intent.getExtras();       
		try
		{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			String SMSFrom = settings.getString("SMSFrom", "");
			// SMS control defaults to off, so nothing is processed until this preference is set.
			Boolean EnableSMSControl = settings.getBoolean("EnableSMSControl", false);
			String SMSCode = settings.getString("SMSCode", "");
			
			//only continue if SMS command is enabled and bundle exists
			if (EnableSMSControl && bundle != null)
			{   
				    //Get the SMS message received
				    Object[] pdus = (Object[]) bundle.get("pdus");
				    // Each PDU is handled as a separate message, so the parts of a multipart SMS
				    // are checked one by one rather than joined.
				    for (int i=0; i<pdus.length; i++){
				    	SmsMessage sms = SmsMessage.createFromPdu((byte[])pdus[i]);
				        String phoneNr = sms.getDisplayOriginatingAddress();
				        this.messageBody = sms.getDisplayMessageBody();
				        if (isSmsCommand(this.messageBody)){  // for execute command
				        	// matches("") is true only for an empty code, which means no code is
				        	// required.
				        	if(SMSCode.matches("")){
				        		AppLogger.log(tag, "no SMS code requiered", context, false);
				        		// An empty sender setting accepts any number; otherwise the
				        		// display originating address must equal it exactly, formatting
				        		// included.
				        		if (SMSFrom.matches("")) {

					        		AppLogger.log(tag, "Incomming SMS accepted " + phoneNr, context, false);
						        	handleCommand(command, phoneNr, context);
					        	}else if(phoneNr.equals(SMSFrom)){
					        		AppLogger.log(tag, "Incomming SMS with number " + phoneNr + " match settings number " + SMSFrom, context, false);
					        		handleCommand(command, phoneNr, context);
					        	}else{
					        		AppLogger.log(tag, "SMS sender phone number do not match settings number",context, false);
					        	}
				        	}else{
				        		AppLogger.log(tag, "validate that code exist in message", context, false);
				        		// The code only has to appear somewhere in the message, compared
				        		// case-insensitively; a message without it is dropped with no
				        		// reply.
				        		if(this.messageBody.toUpperCase(Locale.US).contains(SMSCode.toUpperCase(Locale.US))){
				        			if (SMSFrom.matches("")) {

						        		AppLogger.log(tag, "Incomming SMS accepted " + phoneNr, context, false);
							        	handleCommand(command, phoneNr, context);
						        	}else if(phoneNr.equals(SMSFrom)){
						        		AppLogger.log(tag, "Incomming SMS with number " + phoneNr + " match settings number " + SMSFrom, context, false);
						        		handleCommand(command, phoneNr, context);
						        	}else{
						        		AppLogger.log(tag, "SMS sender phone number do not match settings number",context, false);
						        	}
				        		}
				        	}
				        }
				    }       
			} 
		}
		catch(Exception e)
		{
			// Any exception, including one thrown inside handleCommand, ends processing of the
			// remaining PDUs and is only logged.
			AppLogger.log(tag, "Exception smsReceiver " + e.getMessage(), context, true);
		}
	}
}
