/*
 * Extracts a zip archive into a new folder beside it on a background thread and reports the result
 * in a toast. doInBackground works out the folder name, writes each entry beneath it, and sets
 * parentFile only when the whole archive was read without an exception. onPostExecute then shows
 * either that folder or a failure message.
 */
package com.lanvilia.dmfa.filemanager.tools;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lanvilia.android.dm.browser.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUnpacker extends AsyncTask<String, String, Long> {
   private Context cntxt;
   /**
    * Stays "" on any failure, which is how onPostExecute recognises one.
    */
   private String parentFile="";
   
    
   public ZipUnpacker(Context cntxt) {
      this.cntxt=cntxt;
   }
   
   
   @Override
   protected Long doInBackground(String... urls) {
      String unzipFile=urls[0];
      File f = new File(unzipFile);
      // The folder name is the file name up to the first dot after its first character, so
      // "photos.tar.zip" gives "photos". ".hidden" gives ".hidden_" and "archive" gives
      // "archive_".
      String nwFileParent=f.getParent()+"/"+(f.getName().indexOf('.',1)>0 ? f.getName().substring(0,f.getName().indexOf('.',1)) : f.getName()+"_");
      File unzipFolder=new File(nwFileParent);
      unzipFolder.mkdirs();
        
      try (FileInputStream fis = new FileInputStream(unzipFile);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
         // The trailing separator stops a sibling folder such as "photos2" from passing the prefix
         // check against "photos".
         String targetRoot = unzipFolder.getCanonicalPath() + File.separator;

         ZipEntry ze;
         int count;
         byte[] buffer = new byte[1024];
         while ((ze = zis.getNextEntry()) != null) {
            // An entry named "../x" resolves outside the target folder and is skipped by the check
            // below.
            String filename = ze.getName();
            // skip entries that would end up outside the target folder
            if (!new File(nwFileParent+"/"+filename).getCanonicalPath().startsWith(targetRoot)) {
               zis.closeEntry();
               continue;
            }
            if (ze.isDirectory()) {
               File entryFolder=new File(nwFileParent+"/"+filename);
               entryFolder.mkdirs();
               continue;
            }

            // An entry can appear without a directory entry for its parent folder, so the parent
            // folders are created here.
            new File(nwFileParent+"/"+filename).getParentFile().mkdirs();
            try (FileOutputStream fout = new FileOutputStream(nwFileParent+"/"+filename)) {
               // read returns -1 at the end of the current entry, not at the end of the archive.
               while ((count = zis.read(buffer)) != -1) {
                  fout.write(buffer, 0, count);
               }
               fout.close();
            }
            zis.closeEntry();
         }
         // This is reached only after every entry has been handled; an exception leaves parentFile
         // as "" and keeps any files already extracted.
         parentFile=nwFileParent;
         zis.close();
      } catch(Exception e) {
         e.printStackTrace();
      }

      return null;
  }
   
   
   
   @Override
   protected void onPostExecute(Long hashCode) {
      if(!parentFile.equals(""))
         Toast.makeText(cntxt,cntxt.getResources().getString(R.string.file_unzip)+" : "+parentFile, Toast.LENGTH_LONG).show();
      else
         Toast.makeText(cntxt,cntxt.getResources().getString(R.string.file_unzip)+" : "+cntxt.getResources().getString(R.string.toast_failed), Toast.LENGTH_LONG).show();
      super.onPostExecute(hashCode);
   }
}
