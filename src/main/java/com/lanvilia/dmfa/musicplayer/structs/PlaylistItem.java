/*
 * Holds one playlist entry as a file path and turns whole lists into one string and back, joining
 * paths with the #pils# separator.
 */
package com.lanvilia.dmfa.musicplayer.structs;

import java.util.ArrayList;

public class PlaylistItem {
  public String filePath = "";
  
  public void DeSerialize(String filePath) {
    this.filePath = filePath;
  }

  public String Serialize() {
    return this.filePath;
  }

  public String toString() {
    return this.filePath;
  }
  
  public static ArrayList MassDeSerialize(String serialized) {
    ArrayList list = new ArrayList();
    // Null or empty input gives an empty list, not one item with an empty path.
    if (serialized == null || serialized.equals("")) return list;
    // A path that itself contains the separator would come back as two items.
    String arr[] = serialized.split("#pils#");
    for (int i = 0; i < arr.length; i++) {
      PlaylistItem pi = new PlaylistItem();
      pi.DeSerialize(arr[i]);
      list.add(pi);
    }
    return list;
  }
  
  public static String MassSerialize(ArrayList list) {
    String serialized = "";
    for (int i = 0; i < list.size(); i++) {
      PlaylistItem pi = (PlaylistItem)list.get(i);
      serialized += pi.Serialize();
      // The separator goes only between items, e.g. paths a and b give a#pils#b; an empty list
      // gives an empty string.
      if ((i + 1) < list.size()) serialized += "#pils#";
    }
    return serialized;
  }
}
