/*
 * Packs the given files into a single new zip archive in the download folder on a background
 * thread and reports the result in a toast. doInBackground writes the archive and sets zipFilePath
 * and failed, and onPostExecute reads both on the UI thread. Directories among the inputs are
 * skipped. Each entry takes only the file's bare name, so folder structure is flattened.
 */
package com.lanvilia.dmfa.filemanager.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.main.structs.ADDef;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipPacker extends AsyncTask<String, String, Long> {
   private Context cntxt;
   private String zipFilePath="";
   private boolean failed=false;
   /**
    * The constructor always replaces this default.
    */
   private String downloadOtherFolder=ADDef.DEFLT_DOWNLOAD_ROOT_DOWNLOAD_FOLDER_;
   private int BUFFER = 2048;
   
   
    
   public ZipPacker(Context cntxt,String dwlFolder) {
      this.cntxt=cntxt;
      this.downloadOtherFolder=dwlFolder;
   }
   
   
   @Override
   protected Long doInBackground(String... urls) {
      if(urls.length>0) {
         File folder=new File(downloadOtherFolder);
         if(!folder.exists()) folder.mkdirs();
         Calendar cal = Calendar.getInstance();
         // Calendar.MONTH starts at 0, hence the +1. The date and time fields are joined without
         // zero padding, and the number of inputs is appended before "_.zip".
         zipFilePath=downloadOtherFolder+"/ZipPack_"+cal.get(Calendar.YEAR)+(cal.get(Calendar.MONTH)+1)+cal.get(Calendar.DAY_OF_MONTH)+"_"+cal.get(Calendar.HOUR_OF_DAY)+cal.get(Calendar.MINUTE)+cal.get(Calendar.SECOND)+(urls.length)+"_.zip";
         
         try (FileOutputStream dest = new FileOutputStream(zipFilePath);
               ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
            byte data[] = new byte[BUFFER];
            for(int i = 0; i < urls.length; i++) {
               // Directories are skipped without recursing into them.
               if(new File(urls[i]).isDirectory()) continue;
               try (FileInputStream fi = new FileInputStream(urls[i]);
                     BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {
                  // The entry name is the text after the last '/'. Two inputs with the same file
                  // name produce a duplicate entry, which throws and sends the whole archive to
                  // the catch below.
                  ZipEntry entry = new ZipEntry(urls[i].substring(urls[i].lastIndexOf("/") + 1));
                  out.putNextEntry(entry);
                  int count;
                  
                  while((count = origin.read(data, 0, BUFFER)) != -1) {
                     out.write(data, 0, count);
                  }
                  origin.close();
               }
           }
           out.close();
         } catch (Exception e) {
            e.printStackTrace();
            // The resources are already closed by the time the catch runs, so the partial archive
            // can be deleted; failed tells onPostExecute to show the failure toast.
            new File(zipFilePath).delete();
            failed=true;
         }
      }
      
      
      
      
      

      return null;
  }
   
   
   
   @Override
   protected void onPostExecute(Long hashCode) {
      // failed is checked first; with no inputs zipFilePath stays "" and no toast is shown.
      if(failed)
         Toast.makeText(cntxt,cntxt.getResources().getString(R.string.file_zip)+" : "+cntxt.getResources().getString(R.string.toast_failed), Toast.LENGTH_LONG).show();
      else if(!zipFilePath.equals(""))
         Toast.makeText(cntxt,cntxt.getResources().getString(R.string.file_zip)+" : "+zipFilePath, Toast.LENGTH_LONG).show();
      super.onPostExecute(hashCode);
   }
}
