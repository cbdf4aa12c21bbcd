/*
 * Builds an email intent from a recipient, a copy recipient, a subject and an HTML body, adds any
 * listed files as content URIs from the app's FileProvider, and shows a chooser titled by a string
 * resource. sendEmail limits the choice to mailto handlers, while sendEmailWithAttachments offers
 * any app that takes several streams; both report failures only as a printed stack trace.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.content.FileProvider;

import it.gear.mobilereplica.base.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EmailHandler {

	
	public static void sendEmail(Context context, String to, String cc, String emailSubject, String emailBody, String emailChooserTitle, List<String> attachedFiles){
		
		try{
		    // ACTION_SENDTO with bare mailto: data lets only apps that handle mailto links appear
		    // in the chooser.
		    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO );
		    emailIntent.setData(Uri.parse("mailto:"));
		    // Each address goes in a one-element array because EXTRA_EMAIL and EXTRA_CC take
		    // String arrays; a null argument becomes an array holding null.
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
		    emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);

		    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		    // Html.fromHtml with a flags argument exists only from API 24, so older devices fall
		    // back to the one-argument form; either way the body is sent as styled text, not raw
		    // markup.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody, Html.FROM_HTML_MODE_LEGACY));
		    } else {
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
		    }

			if (attachedFiles != null) {
		    	ArrayList<Uri> myList = new ArrayList<Uri>();
		
		    	for (String path : attachedFiles){
		    		File logFile =  new File(path);
				  	// The authority is the package name plus ".provider"; a path outside the
				  	// provider's configured roots makes getUriForFile throw, the catch below
				  	// absorbs it and no chooser opens.
				  	Uri logUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", logFile);
				  	myList.add(logUri);
			  	}
		    	
		    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, myList);
			}
		    context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email_using_message)));
		
		}catch (Exception e) {
			
			e.printStackTrace();
		}
		
		
	}
	
	public static void sendEmailWithAttachments(Context context, String to, String cc, String emailSubject, String emailBody, String emailChooserTitle, List<String> attachedFiles){
	
		try{
	
			final Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		    emailIntent.setType("*/*");
	
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{to});
		    emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[]{cc});
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
	
		    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody, Html.FROM_HTML_MODE_LEGACY));
		    } else {
		        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
		    }
	
		    if (attachedFiles != null) {
		    	ArrayList<Uri> myList = new ArrayList<Uri>();
		
		    	for (String path : attachedFiles){
		    		File logFile =  new File(path);
				  	Uri logUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", logFile);
				  	myList.add(logUri);
			  	}
		    	
		    	emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, myList);
		    }
		    
		    context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_email_using_message)));
		
		}catch (Exception e) {
		
			e.printStackTrace();
		}
	
	
	}	
}
