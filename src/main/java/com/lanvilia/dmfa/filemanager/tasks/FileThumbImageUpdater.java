/*
 * Builds PNG thumbnails on a background thread, either for the files in one folder or for a single
 * file, and writes them into the app's image-thumb folder. doInBackground lists the folder newest
 * first and hands each regular file to createThumbImage. That loop stops once updateCount, which
 * is reset for each run, reaches 30. createThumbImage chooses video, image or APK handling from
 * the MIME type or the extension, skips any file whose thumbnail already exists, and names the
 * output through getPathHash. Each thumbnail it writes is passed to publishProgress, so
 * onProgressUpdate can give the source path to the model on the UI thread.
 */
package com.lanvilia.dmfa.filemanager.tasks;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.ApplicationModel;
import com.lanvilia.dmfa.main.common.BitmapOperations;
import com.lanvilia.dmfa.main.common.MyFileNameFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class FileThumbImageUpdater extends AsyncTask<String, String, Long>{
   ApplicationModel aModel;
   /**
    * Counts the thumbnails written during the current run; doInBackground sets it to 0 and stops
    * looping at 30.
    */
   int updateCount=0;
   String rootPath=null;
   
   public FileThumbImageUpdater(ApplicationModel aModel) {
      this.aModel=aModel;
      // Thumbnail paths are this prefix plus a name with no separator added between them, so this
      // folder path is expected to end with a separator.
      rootPath=this.aModel.appData.folderPathImageThumbs;
   }   
   
   
   @SuppressLint("NewApi")
   private void createThumbImage(File file) {
      if(file!=null && file.exists() && file.isFile()) {
         String name=file.getAbsolutePath();
         
         try {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String mimeType="none/none";
            // fileExt returns the extension with its leading dot, and substring(1) removes the
            // dot, so "/a/clip.MP4" becomes ".mp4" and then "mp4".
            if(mimeTypeMap!=null && fileExt(name)!=null) {
               mimeType= mimeTypeMap.getMimeTypeFromExtension(fileExt(name).substring(1));               
            }
            
            String oType="none";
            // An unknown extension gives a null MIME type and leaves oType as "none"; otherwise
            // oType is the part before the slash, so "video/mp4" gives "video".
            if(mimeType!=null) {
               oType=mimeType.substring(0,mimeType.indexOf("/"));
            }

            if(oType.equalsIgnoreCase("video")) {
               // The same path always maps to the same thumbnail name, which lets the exists check
               // below skip work that was already done.
               String thumbFile=rootPath+getPathHash(file.getAbsolutePath(),FileTypes.video)+".png";
               File tFile=new File(thumbFile);
               // A thumbnail is generated only when none exists; a directory sitting at that path
               // is treated as missing.
               if(!tFile.exists() || tFile.isDirectory()) {               
                  if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                     try {
                        Bitmap srcBitMap =null;
                        // When no frame can be extracted the result is null, and then nothing is
                        // written or counted.
                        srcBitMap =ThumbnailUtils.createVideoThumbnail(name,MediaStore.Images.Thumbnails.MICRO_KIND);
                        
                        if(srcBitMap!=null) {
                           FileOutputStream out = new FileOutputStream(thumbFile);
                           srcBitMap.compress(Bitmap.CompressFormat.PNG, 100, out);
                           out.close();
                           
                           // The count is raised before publishing, and only successful writes
                           // count toward the cap of 30.
                           updateCount=updateCount+1;
                           publishProgress(name);
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               } 
               
            } else if(oType.equalsIgnoreCase("image")) {
               String thumbFile=rootPath+getPathHash(file.getAbsolutePath(),FileTypes.image)+".png";
               File tFile=new File(thumbFile);
               if(!tFile.exists() || tFile.isDirectory()) {
                  try {
                     Bitmap srcBitMap = BitmapOperations.decodeBitmapThumb(name);
                     if(srcBitMap!=null) {
                        FileOutputStream out = new FileOutputStream(thumbFile);
                        srcBitMap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        
                        updateCount=updateCount+1;
                        publishProgress(name);
                        
                        // The bitmap is not used after it has been written, so it is recycled to
                        // free its memory at once.
                        if(srcBitMap!=null && !srcBitMap.isRecycled()) {
                           srcBitMap.recycle();
                           srcBitMap=null;
                        }
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            } else if(fileExt(name)!=null && fileExt(name).equalsIgnoreCase(".apk")) {
               String thumbFile=rootPath+getPathHash(file.getAbsolutePath(),FileTypes.apk)+".png";
               File tFile=new File(thumbFile);
               if(!tFile.exists() || tFile.isDirectory()) {
                  try {
                     PackageManager pm = aModel.appData.appContext.getPackageManager();
                     // If the archive cannot be parsed, packageInfo is null and the exception is
                     // caught below, so that file gets no thumbnail; setting both source
                     // directories lets loadIcon read the icon resources from the archive itself.
                     PackageInfo packageInfo = pm.getPackageArchiveInfo(name, 0);

                     packageInfo.applicationInfo.sourceDir = name;
                     packageInfo.applicationInfo.publicSourceDir = name;
                     // An icon that is not a BitmapDrawable fails this cast; the catch below
                     // handles it and no thumbnail is written.
                     BitmapDrawable bmpD = (BitmapDrawable) packageInfo.applicationInfo
                           .loadIcon(aModel.appData.appContext.getPackageManager());  

                     Bitmap srcBitMap = bmpD.getBitmap();
                     if(srcBitMap!=null) {
                        FileOutputStream out = new FileOutputStream(thumbFile);
                        srcBitMap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        
                        updateCount=updateCount+1;
                        publishProgress(name);
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }
            } 
         } catch (Exception e) {
            e.printStackTrace();
         }
         
         
      }
      
   }
   
   /**
    * Returns the lower-cased extension including its dot, or "none" when the path has no dot; for
    * example "clip.MP4?x=1" gives ".mp4".
    */
   private String fileExt(String url) {
      String ext = "none";
      
      if(url!=null) {
         // The check is "> 0", so a '?' at index 0 is not cut off.
         if (url.indexOf("?") > 0) {
            url = url.substring(0, url.indexOf("?"));
         }
         if (url.lastIndexOf(".") == -1) {
            ext = "none";
         } else {
            if(url.lastIndexOf(".")!=-1) {
               ext = url.substring(url.lastIndexOf("."));
               // Anything from a '%' or '/' after the last dot is dropped, so "/a.b/c" gives ".b".
               if(ext.indexOf("%") > -1) {
                  ext = ext.substring(0, ext.indexOf("%"));
               }
               if(ext.indexOf("/") > -1) {
                  ext = ext.substring(0, ext.indexOf("/"));
               }
               ext = ext.toLowerCase(Locale.getDefault());
            }
         }
      }
      
      return ext;
   }
   

   @SuppressLint("NewApi")
   @Override
   protected Long doInBackground(String... urls) {
      String path = urls[0];
      // Skips the thumbnail folder itself so the task does not make thumbnails of its own output;
      // the match holds only if folderPathImageThumbs ends in "/" and path does not.
      if(!aModel.appData.folderPathImageThumbs.equalsIgnoreCase(path+"/")) {
         updateCount=0;
         try {
            File file=new File(path);
            if(file!=null && file.exists() && file.isDirectory()) {
               // listFiles can return null on an I/O error, so both uses below check for null.
               File[] files =file.listFiles(new MyFileNameFilter());
               if(files!=null && files.length>1) {
                  // newest files first
                  Arrays.sort(files, new Comparator<File>(){
                      public int compare(File object1, File object2) {
                          if(object1.lastModified() > object2.lastModified()){
                              return -1;
                          } else if(object1.lastModified() < object2.lastModified()){
                              return +1;
                          } else {
                              return 0;
                          }
                      }
                  }); 
               }
            
               if(files!=null) {
                  // Files that already have a thumbnail do not count toward the 30, so a later run
                  // moves on to files further down the list.
                  for(int i=0;i<files.length && updateCount<30;i++) {
                     if(files[i].exists() && !files[i].isDirectory()) {
                        createThumbImage(files[i]);
                     }
                  }
               }
            } else {
               // A single file path goes straight to createThumbImage.
               if(file!=null && file.exists() && file.isFile()) {
                  createThumbImage(file);
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      return null;
   }
   
   /**
    * Wraps the String.hashCode of the path in the type name, so a video path with hash -12345
    * gives "video-12345video"; a null url gives the fixed name "video123456789video".
    */
   public String getPathHash(String url,FileTypes dType) {
      String rv=dType.name()+"123456789"+dType.name();
      if(url!=null) {
         String typeName=dType.name();
         int hash=url.hashCode();
         rv=typeName+hash+typeName;
      }
      return rv;
   }


   @Override
   protected void onProgressUpdate(String... message) {
      if(message!=null && message.length>0) {
         // Runs on the UI thread and gives the model the source path whose thumbnail has just been
         // written.
         aModel.updateThumbImage(message[0]);
      }
      super.onProgressUpdate(message);
   }
   
}
