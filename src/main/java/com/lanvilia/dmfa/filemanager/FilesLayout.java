package com.lanvilia.dmfa.filemanager;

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
import com.lanvilia.dmfa.filemanager.structs.FileTypes;
import com.lanvilia.dmfa.main.common.BitmapOperations;

import java.io.File;

/**
 * One list row for a file or folder: name, size or item count, type icon and a check box.
 */
public class FilesLayout extends LinearLayout
{
	public CheckBox checkBox;
	
	public boolean isDirectory = false;
	public String absolutePath ;
	
	private TextView nameLabel;
	private TextView sizeLabel;
	private ImageView fileTypeImage;
	
	private FileTypes fType;
	private String thumbPath;
	
	public View rootView;
	
	public FilesLayout(Context context)
	{
		this(context, null);
	}

	public FilesLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Inflates into this layout, so the findViewById lookups below search its own children.
		inflate(context, R.layout.file_item_layout, this);
		
		nameLabel = (TextView)findViewById(R.id.fileNameLabel);
		sizeLabel = (TextView)findViewById(R.id.fileSizeLabel);
		fileTypeImage = (ImageView)findViewById(R.id.fileTypeImage);
		checkBox = (CheckBox)findViewById(R.id.fileItemCheckBox);
		rootView = findViewById(R.id.fileItemRoot);
	}
	
	/**
	 * Root View become collapsed visual state
	 */
	public void SetCollapsed()
	{
		rootView.setBackgroundResource(R.drawable.app_ld_button_file_item);
	}
	
	/**
	 * Root view become expanded visual state
	 */
	public void SetExpanded()
	{
		sizeLabel.setVisibility(View.VISIBLE);
		checkBox.setVisibility(View.VISIBLE);
		rootView.setBackgroundResource(R.drawable.app_ld_button_file_item_selected);
	}
	
	@SuppressLint("NewApi")
	/**
	 * <b>This method sets visual layout parameters of layout item</b></br></br>
	 * 
	 * <li>Label text adjusts by means of the of name of current item
	 * <li> Size label shows the file size or the number of items inside the folder.
	 * @param labelStrStr label to be set into the label of this item.
	 * @param weightSize size of the file in bytes.
	 * @param fTyp type of the current file
	 * @param isDir <b>true</b> if the  item is a directory otherwise <b>false</b> 
	 * @param absPath absolute path of file or directory
	 * */
	public void SetParameters(String labelStrStr, float weightSize, FileTypes fTyp, boolean isDir, String absPath, Integer countInsideFolder, String thumbnailPath)
	{
		// Directories show their item count and get a trailing "/". Files show their size in B,
		// KB, MB or GB.
		absolutePath = absPath;
		isDirectory = isDir;
		fType = fTyp;
		thumbPath = thumbnailPath;
		String labelStr = labelStrStr;
		
		if(isDirectory)
		{
			checkBox.setChecked(false);
			sizeLabel.setVisibility(View.VISIBLE);
			
			String subItemText = " "+getResources().getString(R.string.action_menu_title_multiple);
				
			sizeLabel.setText(""+countInsideFolder
					+subItemText);
			labelStr += "/";
		}
		else
		{
			String sizeTypeStr = "B";
			
			// The test is strictly greater, so exactly 1024 bytes shows "1024.0B". GB is the last
			// unit, so 2048 GB shows "2048.0GB".
			if (weightSize > 1024f)
			{
				weightSize = weightSize / 1024f;
				sizeTypeStr = "KB";
			}
			
			if (weightSize > 1024f)
			{
				weightSize = weightSize / 1024f;
				sizeTypeStr = "MB";
			}
			
			if (weightSize > 1024f)
			{
				weightSize = weightSize / 1024f;
				sizeTypeStr = "GB";
			}
			
			// keep one decimal digit
			Integer baseInt = (int)(weightSize * 10f);
			// Truncates rather than rounds. 1,572,864 bytes gives 1536 KB, then 1.5 MB, and 1.58
			// would also show as 1.5.
			weightSize = baseInt / 10f;
				
			sizeLabel.setText(""+weightSize+sizeTypeStr);
			sizeLabel.setVisibility(View.VISIBLE);
			
		}
		nameLabel.setText(labelStr);
		
		//images and thumbnails
		if(fType == FileTypes.apk)
		{
			try{
				//if the thumbnail exist, then decode it
				String imagePath = thumbPath + getPathHash(absPath, fType) + ".png";
				File imgFile = new File(imagePath);
				if(imgFile.exists())
				{
					Bitmap imgBitm = BitmapOperations.decodeBitmapThumb(imgFile.getAbsolutePath());
					fileTypeImage.setImageBitmap(imgBitm);
					if(imgBitm != null)
						if(!imgBitm.isRecycled())
						{
						}
				}
				else//no thumbnail, so give the default one
				{
					fileTypeImage.setImageResource(R.drawable.apk_file_prime);
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				fileTypeImage.setImageResource(R.drawable.apk_file_prime);
			}
		}
		else if(fType == FileTypes.music)
		{
			fileTypeImage.setImageResource(R.drawable.music_file_prime);
		}
		else if(fType == FileTypes.video)
		{
			if(!isDirectory)
			{
				// Below Froyo a video file gets no image here, so the view keeps whatever image it
				// had.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					try{
						//if the thumbnail exist, then decode it
						String imagePath = thumbPath + getPathHash(absPath, fType) + ".png";
						File imgFile = new File(imagePath);
						if(imgFile.exists())
						{
							Bitmap imgBitm = BitmapOperations.decodeBitmapThumb(imgFile.getAbsolutePath());
							fileTypeImage.setImageBitmap(imgBitm);
							if(imgBitm != null)
								if(!imgBitm.isRecycled())
								{
								}
						}
						else//no thumbnail, so give the default one
						{
							fileTypeImage.setImageResource(R.drawable.video_file_prime);
						}
					}
					catch(Exception exc)
					{
						exc.printStackTrace();
						fileTypeImage.setImageResource(R.drawable.video_file_prime);
					}
				}
			}
			else
				fileTypeImage.setImageResource(R.drawable.video_file_prime);
		}
		else if(fType == FileTypes.image)
		{
			try
			{
				//if the thumbnail exist, then decode it
				String imagePath = thumbPath + getPathHash(absPath, fType) + ".png";
				File imgFile = new File(imagePath);
				if(imgFile.exists())
				{
					Bitmap imgBitm = BitmapOperations.decodeBitmapThumb(imgFile.getAbsolutePath());
					fileTypeImage.setImageBitmap(imgBitm);
					if(imgBitm != null)
						if(!imgBitm.isRecycled())
						{
						}
				}
				else//no thumbnail, so give the default one
				{
					fileTypeImage.setImageResource(R.drawable.image_file_prime);
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				fileTypeImage.setImageResource(R.drawable.image_file_prime);
			}
		}
		else if(fType == FileTypes.zip)
		{
			fileTypeImage.setImageResource(R.drawable.file_zip_prime);
		}
		else if(fType == FileTypes.other)
		{
			fileTypeImage.setImageResource(R.drawable.open_prime);
		}
		else if(fType == FileTypes.folder)
		{
			fileTypeImage.setImageResource(R.drawable.folder_prime);
		}
		
		// Directories were unchecked above, so they always end collapsed. Files keep their earlier
		// check state.
		if(checkBox.isChecked())
		{
			SetExpanded();
		}
		else
		{
			SetCollapsed();
		}
	}
	
	/**
	 * Return the filehash string
	 * @param path absolute path of the file
	 * @param fTyp type of the file
	 * @return String for file unique id
	 */
	public String getPathHash(String path, FileTypes fTyp)
	{
		String hash = fTyp.name()+"123456789"+fTyp.name();;
		if(path != null)
			hash = fTyp.name()+path.hashCode()+fTyp.name();
		return hash;
	}
	
	/**
	 * Uses the path, type and thumb folder from the last SetParameters call, so it must run after
	 * it. If no thumbnail file exists, the image is left unchanged.
	 */
	public void updateThumbImage()
	{
		try{
			//if the thumbnail exist, then decode it
			String imagePath = thumbPath + getPathHash(absolutePath, fType) + ".png";
			File imgFile = new File(imagePath);
			if(imgFile.exists())
			{
				Bitmap imgBitm = BitmapOperations.decodeBitmapThumb(imgFile.getAbsolutePath());
				fileTypeImage.setImageBitmap(imgBitm);
				if(imgBitm != null)
					if(!imgBitm.isRecycled())
					{
					}
			}
		}
		catch(Exception exc) 
		{
			exc.printStackTrace();
		} 
	}
}
