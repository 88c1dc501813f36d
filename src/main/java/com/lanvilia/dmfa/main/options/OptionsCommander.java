/*
 * Keeps an ordered queue of command names with no repeats, stored in an array that is replaced by
 * a copy one element longer or shorter on each change. A null array stands for an empty queue.
 * Producers call the add methods; a consumer reads getCurrentCommand and then calls nextCommand to
 * drop it, so commands come out first in, first out.
 */
package com.lanvilia.dmfa.main.options;

public class OptionsCommander {

	/**
	 * Null when empty; otherwise it holds at least one element, and no two elements are equal.
	 */
	private String[] commands;
	
	
	/**
	 * These names are the values the queue holds and that GeneralPrefs passes back in its result.
	 */
	public static final String deleteBrowserHistoryCommand = "DeleteBrowserHistory";
	public static final String deleteDownloadListCommand = "DeleteDownloadList";
	public static final String deletePlayListCommand = "DeletePlayList";
	
	
	public void addDeleteBrowserHistoryCommand(){
		if (commands != null){
			String[] tempCommands = new String[commands.length + 1];
			// Runs one step past the old end: indexes below length copy across, and the last index
			// appends the new name. Example: {"DeletePlayList"} plus history gives
			// {"DeletePlayList", "DeleteBrowserHistory"}.
			for(int i = 0; i <= commands.length; i++){
				if (i == commands.length){
					tempCommands[i] = deleteBrowserHistoryCommand;
				}else{
					if (commands[i].equals(deleteBrowserHistoryCommand)){
						// On a match the half-built copy is dropped and the old array kept, so
						// adding a duplicate leaves the queue unchanged.
						tempCommands = commands;
						break;
					}else{
						tempCommands[i] = commands[i];
					}
					
				}
			}
			commands = tempCommands;
		}else{
			// The first add creates a one-element array.
			String[] tempCommands = new String[1];
			tempCommands[0] = deleteBrowserHistoryCommand;
			commands = tempCommands;
		}
	}
	
	
	/**
	 * Same copy-and-append logic as addDeleteBrowserHistoryCommand, for the download list name.
	 */
	public void addDeleteDownloadListCommand(){
		if (commands != null){
			String[] tempCommands = new String[commands.length + 1];
			for(int i = 0; i <= commands.length; i++){
				if (i == commands.length){
					tempCommands[i] = deleteDownloadListCommand;
				}else{
					if (commands[i].equals(deleteDownloadListCommand)){
						tempCommands = commands;
						break;
					}else{
						tempCommands[i] = commands[i];
					}
					
				}
			}
			commands = tempCommands;
		}else{
			String[] tempCommands = new String[1];
			tempCommands[0] = deleteDownloadListCommand;
			commands = tempCommands;
		}
	}


	public void addDeletePlayListCommand(){
		if (commands != null){
			String[] tempCommands = new String[commands.length + 1];
			for(int i = 0; i <= commands.length; i++){
				if (i == commands.length){
					tempCommands[i] = deletePlayListCommand;
				}else{
					if (commands[i].equals(deletePlayListCommand)){
						tempCommands = commands;
						break;
					}else{
						tempCommands[i] = commands[i];
					}
					
				}
			}
			commands = tempCommands;
		}else{
			String[] tempCommands = new String[1];
			tempCommands[0] = deletePlayListCommand;
			commands = tempCommands;
		}
	}
	
	/**
	 * General form of the three add methods for any name; matching uses equals, so equal text
	 * counts as a duplicate.
	 */
	public void addVerfiedCommand(String newCommand){
		if (commands != null){
			String[] tempCommands = new String[commands.length + 1];
			for(int i = 0; i <= commands.length; i++){
				if (i == commands.length){
					tempCommands[i] = newCommand;
				}else{
					if (commands[i].equals(newCommand)){
						tempCommands = commands;
						break;
					}else{
						tempCommands[i] = commands[i];
					}
					
				}
			}
			commands = tempCommands;
		}else{
			String[] tempCommands = new String[1];
			tempCommands[0] = newCommand;
			commands = tempCommands;
		}
		
	}
	
	/**
	 * Peeks at the head without removing it; returns null for an empty queue.
	 */
	public String getCurrentCommand(){
		if (commands != null){
			if(commands.length > 0){
				return commands[0];
			}else{
				return null;
			}
		}else{
			return null;
		}
	}
	
	public String[] getFullList(){
		// Returns the internal array itself, not a copy, or null when nothing is queued.
		return commands;
	}
	
	public void nextCommand(){
		// Shifts every element one place toward the head, e.g. {"DeleteBrowserHistory",
		// "DeletePlayList"} becomes {"DeletePlayList"}; removing the last element sets the array
		// to null rather than leaving an empty one.
		if (commands != null){
			if (commands.length > 1){
				String[] tempCommands = new String[commands.length - 1];
				for (int i = 0; i < (commands.length - 1); i++){
					tempCommands[i] = commands[i + 1];
				}
				commands = tempCommands;
			}else{
				commands = null;
			}
		}else{
			commands = null;
		}
		
	}
	
	
	
	
	
}
