/*
 * Renders one row of a download list: a name, a status-and-size line, a file-type icon or cached
 * thumbnail, a selection checkbox and up to eight progress bars, one per transfer segment. The
 * constructor inflates the row layout and looks up its child views once. SetParameters fills the
 * row for a download still in progress, while SetParametersFinished fills it for a completed file
 * and stores the path, thumbnail directory and type that updateThumbImage later reuses. Both fill
 * methods end in SetProgress, which either hides every bar or sizes each bar to its segment's
 * share of the container width. SetCollapsed and SetExpanded swap the row background, and
 * SetExpanded also shows the size label and checkbox.
 */
package com.lanvilia.dmfa.downloadmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvilia.android.dm.browser.R;
import com.lanvilia.dmfa.downloadmanager.structs.DownloadStatus;
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.common.BitmapOperations;

import java.io.File;
import java.util.ArrayList;

public class DownloadsLayout extends LinearLayout{
	/**
	 * Public so the owning list can read or toggle selection directly; SetExpanded makes it
	 * visible.
	 */
	public CheckBox checkBox;
	public View rootView;

	private LinearLayout container;
	
	/**
	 * One bar per transfer segment; SetProgress addresses them by index 0 to 7, so a download
	 * split into more than eight segments shows bars for only its first eight.
	 */
	private View progressView1;
	private View progressView2;
	private View progressView3;
	private View progressView4;
	private View progressView5;
	private View progressView6;
	private View progressView7;
	private View progressView8;
	
	private TextView nameLabel;
	private TextView sizeLabel;
	private ImageView fileTypeImage;
	
	private float progress = 0;
	
	/**
	 * Set only by SetParametersFinished, together with thumbPath and absolutePath;
	 * updateThumbImage builds the thumbnail file name from these three.
	 */
	private FileTypes fType;
	private String thumbPath;
	public String absolutePath;
	
	
	public DownloadsLayout(Context context) {
        this(context, null);
    }

    /**
     * Both constructors end here. The layout is inflated into this view, so every id looked up
     * below must exist in download_item_layout, or the calls that follow throw
     * NullPointerException.
     */
    public DownloadsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.download_item_layout, this);
        
        progressView1 = findViewById(R.id.downloadProgressView1);
        progressView2 = findViewById(R.id.downloadProgressView2);
        progressView3 = findViewById(R.id.downloadProgressView3);
        progressView4 = findViewById(R.id.downloadProgressView4);
        progressView5 = findViewById(R.id.downloadProgressView5);
        progressView6 = findViewById(R.id.downloadProgressView6);
        progressView7 = findViewById(R.id.downloadProgressView7);
        progressView8 = findViewById(R.id.downloadProgressView8);
        
        // Bars start hidden; SetProgress reveals only as many as there are segments.
        progressView1.setVisibility(View.GONE);
        progressView2.setVisibility(View.GONE);
        progressView3.setVisibility(View.GONE);
        progressView4.setVisibility(View.GONE);
        progressView5.setVisibility(View.GONE);
        progressView6.setVisibility(View.GONE);
        progressView7.setVisibility(View.GONE);
        progressView8.setVisibility(View.GONE);
        
        nameLabel = (TextView)findViewById(R.id.downloadNameLabel);
        sizeLabel = (TextView)findViewById(R.id.downloadSizeLabel);
        
        container = (LinearLayout)findViewById(R.id.downloadItemContainerWidth);
        
        fileTypeImage = (ImageView)findViewById(R.id.downloadFileTypeImage);
        
        checkBox = (CheckBox)findViewById(R.id.downloadItemCheckBox);
        
        // A new row starts in the in-progress name colour; SetProgress switches it to the finished
        // colour once progress reaches 100.
        nameLabel.setTextColor(getResources().getColor(R.color.c_ld_download_item_name_downloading_txt));
        
        rootView = findViewById(R.id.downloadItemRoot);
     }
    
    /**
     * Only swaps the background back; the size label and checkbox shown by SetExpanded keep their
     * visibility.
     */
    public void SetCollapsed(){
    	rootView.setBackgroundResource(R.drawable.app_ld_button_download_item);
    }
    public void SetExpanded(){
    	sizeLabel.setVisibility(View.VISIBLE);
    	checkBox.setVisibility(View.VISIBLE);
    	rootView.setBackgroundResource(R.drawable.app_ld_button_download_item_selected);
    }
    
    /**
     * p is a percentage. The values 0 and 100 pick the status text before status is consulted, so
     * a paused download at 0 still reads as waiting. For other values, a status that is neither
     * downloading nor initialized leaves the previous text in place. size is shown as given,
     * inside parentheses.
     */
    public void SetParameters(String name, FileTypes fType, String size, int p, 
    		ArrayList transferedtoArray, Long totalSize, int expectedThreadCount, DownloadStatus status){
    	nameLabel.setText(name);
    	if(p==0){
    		sizeLabel.setText(getResources().getString(R.string.download_waiting) + " (" + size + ")");
    	}else if(p==100){
    		sizeLabel.setText(getResources().getString(R.string.download_finished) + " (" + size + ")");
    	}else if(status == DownloadStatus.downloading){
    		sizeLabel.setText(getResources().getString(R.string.download_downloading) + " (" + size + ")");
    	}else if(status == DownloadStatus.initialized){
    		sizeLabel.setText(getResources().getString(R.string.download_paused) + " (" + size + ")");
    	}
    	
    	// A null or unlisted type matches no branch and keeps whatever icon the row already had.
    	if(fType == FileTypes.apk){
    		fileTypeImage.setImageResource(R.drawable.apk_file_prime);
    	}else if(fType == FileTypes.music){
    		fileTypeImage.setImageResource(R.drawable.music_file_prime);
    	}else if(fType == FileTypes.video){
    		fileTypeImage.setImageResource(R.drawable.video_file_prime);
    	}else if(fType == FileTypes.image){
    		fileTypeImage.setImageResource(R.drawable.image_file_prime);
    	}else if(fType == FileTypes.zip){
    		fileTypeImage.setImageResource(R.drawable.file_zip_prime);
    	}else if(fType == FileTypes.other){
    		fileTypeImage.setImageResource(R.drawable.open_prime);
    	}
    	
    	// The segment list and totalSize go straight to SetProgress, which lays out the
    	// per-segment bars.
    	SetProgress(p, transferedtoArray, totalSize);
    }
    
    /**
     * Unlike SetParameters, this shows a cached thumbnail for apk and image files, and for video
     * files from API level 8 on. It falls back to the type's stock icon if the thumbnail file is
     * absent or reading it throws. The stored path, thumbnail directory and type let
     * updateThumbImage load the thumbnail again later.
     */
    @SuppressLint("NewApi")
	public void SetParametersFinished(String name, FileTypes fType, String size, String absolutePath, String thumbPath,Context context){
    	nameLabel.setText(name);
    	sizeLabel.setText(getResources().getString(R.string.download_finished) + " (" + size + ")");
    	
    	this.absolutePath = absolutePath;
    	this.thumbPath = thumbPath;
    	this.fType = fType;
    	
    	if(this.fType == FileTypes.apk){
    		try{
	    		// thumbPath is joined to the hashed name without a separator. For example, type
	    		// apk and a path hashing to 42 give the name apk42apk.png.
	    		String hashNameToLook = getPathHash(absolutePath, fType) + ".png";
				String currentThumbPath = this.thumbPath + hashNameToLook;
				File tempThumbFile = new File(currentThumbPath);
				if(tempThumbFile.exists()){
					Bitmap bitmap = BitmapOperations.decodeBitmapThumb(tempThumbFile.getAbsolutePath());
					fileTypeImage.setImageBitmap(bitmap);
					if(bitmap != null && !bitmap.isRecycled()){
					}
				}else{
					fileTypeImage.setImageResource(R.drawable.apk_file_prime);	
				}
    		}catch(Exception e){
    			e.printStackTrace();
    			fileTypeImage.setImageResource(R.drawable.apk_file_prime);
    		}
    	}else if(this.fType == FileTypes.music){
    		fileTypeImage.setImageResource(R.drawable.music_file_prime);
    	}else if(this.fType == FileTypes.video){
    		// Below API level 8 the video branch does nothing, so the icon from any earlier
    		// binding stays.
    		if(android.os.Build.VERSION.SDK_INT >= 8){
				try{
					String hashNameToLook = getPathHash(absolutePath, fType) + ".png";
					String currentThumbPath = this.thumbPath + hashNameToLook;
					File tempThumbFile = new File(currentThumbPath);
					if(tempThumbFile.exists()){
						Bitmap bitmap = BitmapOperations.decodeBitmapThumb(tempThumbFile.getAbsolutePath());
						fileTypeImage.setImageBitmap(bitmap);
						if(bitmap != null && !bitmap.isRecycled()){
						}
					}else{
						fileTypeImage.setImageResource(R.drawable.video_file_prime);
					}
				}catch(Exception e){
					e.printStackTrace();
					fileTypeImage.setImageResource(R.drawable.video_file_prime);
				}
    		}
    	}else if(this.fType == FileTypes.image){
    		try{
				String hashNameToLook = getPathHash(absolutePath, fType) + ".png";
				String currentThumbPath = this.thumbPath + hashNameToLook;
				File tempThumbFile = new File(currentThumbPath);
				if(tempThumbFile.exists()){
					Bitmap bitmap = BitmapOperations.decodeBitmapThumb(tempThumbFile.getAbsolutePath());
					fileTypeImage.setImageBitmap(bitmap);
					if(bitmap != null && !bitmap.isRecycled()){
					}
				}else{
					fileTypeImage.setImageResource(R.drawable.image_file_prime);
				}
			}catch(Exception e){
				e.printStackTrace();
				fileTypeImage.setImageResource(R.drawable.image_file_prime);
			}
    	}else if(this.fType == FileTypes.zip){
    		fileTypeImage.setImageResource(R.drawable.file_zip_prime);
    	}else if(this.fType == FileTypes.other){
    		fileTypeImage.setImageResource(R.drawable.open_prime);
    	}
    	
    	// Passing 100 hides every bar and applies the finished name colour; the null arguments are
    	// never read on that path.
    	SetProgress(100, null, null);
    }
    
    
    
    /**
     * Bars are laid out only for p below 100. At 100 or more, all of them are hidden whatever the
     * list holds.
     */
    public void SetProgress(int p, ArrayList transferedtoArray, Long totalSize){
    	if(p>=100){
    		progressView1.setVisibility(View.GONE);
    		progressView2.setVisibility(View.GONE);
    		progressView3.setVisibility(View.GONE);
    		progressView4.setVisibility(View.GONE);
    		progressView5.setVisibility(View.GONE);
    		progressView6.setVisibility(View.GONE);
    		progressView7.setVisibility(View.GONE);
    		progressView8.setVisibility(View.GONE);
    		nameLabel.setTextColor(getResources().getColor(R.color.c_ld_download_item_name_txt));
    	}else{
    		nameLabel.setTextColor(getResources().getColor(R.color.c_ld_download_item_name_downloading_txt));
    		// With a null list the bars keep their previous size and visibility, and only the name
    		// colour changes.
    		if(transferedtoArray != null){
        		for(int i=0 ; i<8 ; i++){ 
        			if(i<transferedtoArray.size()){
        				// Each segment owns an equal slot of the container's measured width.
        				// Before the container has been measured this width is 0, so every bar
        				// gets width and margin 0.
        				int parentWidth = container.getMeasuredWidth();
						int gotUpTo =  container.getMeasuredWidth()/transferedtoArray.size();
        				if(i==0){	progressView1.setVisibility(View.VISIBLE);
			    				LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)progressView1.getLayoutParams();
			    				
			    				params1.leftMargin = 0;
			    				
			    				// The bar width is the segment's transferred amount as a fraction
			    				// of totalSize, times the container width. Elements must be Long
			    				// and totalSize must be non-null here, because both are cast or
			    				// unboxed. Example: width 800, four segments, total 1000 and
			    				// segment value 125 give 0.125 × 800 = 100 px.
			    				float scale1 = ( (float)(Long)transferedtoArray.get(i) / (float)totalSize) * (float)parentWidth;
			    				// The right margin fills the rest of the slot, so the next bar
			    				// starts at the next slot boundary. In the example the slot is 800
			    				// / 4 = 200, so the margin is 200 - 100 = 100.
			    				params1.setMargins(0, 0, (int)(gotUpTo-scale1) , 0);
			    				
			    				params1.width = (int) scale1;
			    				progressView1.setLayoutParams(params1);
			    			}else if(i==1){
			    				progressView2.setVisibility(View.VISIBLE);
			    				LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)progressView2.getLayoutParams();
			    				
			    				params2.leftMargin = 0;
			    				float scale1 = ( (float)(Long)transferedtoArray.get(i) / (float)totalSize) * (float)parentWidth;
			    				params2.setMargins(0, 0, (int)(gotUpTo-scale1) , 0);
			    				
			    				params2.width = (int) scale1;
			    				progressView2.setLayoutParams(params2);
			    			}else if(i==2){
			    				progressView3.setVisibility(View.VISIBLE);
			    				LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)progressView3.getLayoutParams();
			    				
			    				params3.leftMargin = 0;
			    				float scale1 = ( (float)(Long)transferedtoArray.get(i) / (float)totalSize) * (float)parentWidth;
			    				params3.setMargins(0, 0, (int)(gotUpTo-scale1) , 0);
			    				
			    				params3.width = (int) scale1;
			    				progressView3.setLayoutParams(params3);
			    			}else if(i==3){
			    				progressView4.setVisibility(View.VISIBLE);
			    				LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams)progressView4.getLayoutParams();
			    				
			    				params4.leftMargin = 0;
			    				float scale1 = ( (float)(Long)transferedtoArray.get(i) / (float)totalSize) * (float)parentWidth;
			    				params4.setMargins(0, 0, (int)(gotUpTo-scale1) , 0);
			    				
			    				params4.width = (int) scale1;
			    				progressView4.setLayoutParams(params4);
			    			}else if(i==4){
			    				progressView5.setVisibility(View.VISIBLE);
			    				LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams)progressView5.getLayoutParams();
			    				
			    				params5.leftMargin = 0;
			    				float scale1 = ( (float)(Long)transferedtoArray.get(i) / (float)totalSize) * (float)parentWidth;
			    				params5.setMargins(0, 0, (int)(gotUpTo-scale1) , 0);
			    				
			    				params5.width = (int) scale1;
			    				progressView5.setLayoutParams(params5);
			    			}else if(i==5){
			    				progressView6.setVisibility(View.VISIBLE);
			    				LinearLayout.LayoutParams params6 = (LinearLayout.LayoutParams)progressView6.getLayoutParams();
			    				
			    				params6.leftMargin = 0;
			    				float scale1 = ( (float)(Long)transferedtoArray.get(i) / (float)totalSize) * (float)parentWidth;
			    				params6.setMargins(0, 0, (int)(gotUpTo-scale1) , 0);
			    				
			    				params6.width = (int) scale1;
			    				progressView6.setLayoutParams(params6);
			    			}else if(i==6){
			    				progressView7.setVisibility(View.VISIBLE);
			    				LinearLayout.LayoutParams params7 = (LinearLayout.LayoutParams)progressView7.getLayoutParams();
			    				
			    				params7.leftMargin = 0;
			    				float scale1 = ( (float)(Long)transferedtoArray.get(i) / (float)totalSize) * (float)parentWidth;
			    				params7.setMargins(0, 0, (int)(gotUpTo-scale1) , 0);
			    				
			    				params7.width = (int) scale1;
			    				progressView7.setLayoutParams(params7);
			    			}else if(i==7){
			    				progressView8.setVisibility(View.VISIBLE);
			    				LinearLayout.LayoutParams params8 = (LinearLayout.LayoutParams)progressView8.getLayoutParams();
			    				
			    				params8.leftMargin = 0;
			    				float scale1 = ( (float)(Long)transferedtoArray.get(i) / (float)totalSize) * (float)parentWidth;
			    				params8.setMargins(0, 0, (int)(gotUpTo-scale1) , 0);
			    				
			    				params8.width = (int) scale1;
			    				progressView8.setLayoutParams(params8);
			    			}
        			}else{
        				// Indexes at or past the list size are hidden, so bars left over from an
        				// earlier call with more segments disappear.
        				if(i==0){	
        					progressView1.setVisibility(View.GONE);
        				}else if(i==1){
        					progressView2.setVisibility(View.GONE);
        				}else if(i==2){
        					progressView3.setVisibility(View.GONE);
        				}else if(i==3){
        					progressView4.setVisibility(View.GONE);
        				}else if(i==4){
        					progressView5.setVisibility(View.GONE);
        				}else if(i==5){
        					progressView6.setVisibility(View.GONE);
        				}else if(i==6){
        					progressView7.setVisibility(View.GONE);
        				}else if(i==7){
        					progressView8.setVisibility(View.GONE);
        				}
        			}
        		}
        	}
    	}
    }
    
	
	/**
	 * Builds the thumbnail base name from the type name, the path's String.hashCode and the type
	 * name again; for example, type music and hash -7 give music-7music. Different paths with
	 * equal hashes map to the same name. A null fType throws NullPointerException at fType.name().
	 */
	public String getPathHash(String targetPath, FileTypes fType){
		String prefix = fType.name();
		String result = prefix + "123456789" + prefix;
		// With a null path, a fixed digit string replaces the hash, so every null-path file of one
		// type shares one name.
		if(targetPath!=null){
			result = prefix + targetPath.hashCode() + prefix;
		}
		return result;
	}
	
	/**
	 * Reloads the thumbnail from the path, directory and type stored by SetParametersFinished, so
	 * call it after that method. If no thumbnail file exists, the current icon is kept. Any
	 * exception, including one caused by fields that were never set, is printed and swallowed.
	 */
	public void updateThumbImage(){
		try{
    		String hashNameToLook = getPathHash(absolutePath, fType) + ".png";
			String currentThumbPath = this.thumbPath + hashNameToLook;
			File tempThumbFile = new File(currentThumbPath);
			if(tempThumbFile.exists()){
				Bitmap bitmap = BitmapOperations.decodeBitmapThumb(tempThumbFile.getAbsolutePath());
				fileTypeImage.setImageBitmap(bitmap);
				if(bitmap != null && !bitmap.isRecycled()){
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

}
