/*
 * Downloads the category resources on a background thread and, based on a JSON check of the
 * response, either deletes the stored categories folder or unzips the response into app-private
 * storage. The Context must be the first parameter, and the result is always null.
 */
package it.gear.mobilereplica.tasks;

import android.content.Context;
import android.os.AsyncTask;

import it.gear.mobilereplica.controller.WebserviceController;
import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.utils.DataHolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class DownloadCategoryResTask extends AsyncTask<Object, Void, String> {

	@Override
	protected String doInBackground(Object... params) {
		Context context = (Context) params[0];
		Common.isTV(context);
		String url = DataHolder.mBaseUrl+"downloadCategoryResources";
		try {
			InputStream in = WebserviceController.getNewInstance().returnInStream(url);
			// A second request to the same URL gives a stream used only for the JSON check, so the
			// check does not consume the bytes that are saved later.
			InputStream checkJson = WebserviceController.getNewInstance().returnInStream(url);
			if(in != null){
				String pathToSave = context.getFilesDir().getAbsolutePath()+File.separator;
				if(Common.responseIsAJsonOriginal(checkJson)){
					//elimino la cartella esistente
					File directory = new File(pathToSave + "categories");
					if(directory.exists()){
						Common.deleteRecursive(directory);
					}
				}else{
					// Otherwise the body is written to a temporary file, unzipped into the files
					// directory, and the temporary file is then removed.
					Common.saveFile(context, in, "downloadedCategoryRes");
					Common.unzip(pathToSave, "downloadedCategoryRes", false);
					File newfile = new File(pathToSave + "downloadedCategoryRes");
					newfile.delete();
					
				}
			
				in.close();
				checkJson.close();
			
			}
		}  catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

}
