package com.lanvilia.dmfa.musicplayer.structs;

import java.util.ArrayList;

public class PlaylistItem {
  public String filePath = "";
  
  public void DeSerialize(String s) {
    this.filePath = s;
  }

  public String Serialize() {
    return this.filePath;
  }

  public String toString() {
    return this.filePath;
  }
  
  public static ArrayList MassDeSerialize(String s) {
    ArrayList list = new ArrayList();
    if (s == null || s.equals("")) return list;
    String arr[] = s.split("#pils#");
    for (int i = 0; i < arr.length; i++) {
      PlaylistItem pi = new PlaylistItem();
      pi.DeSerialize(arr[i]);
      list.add(pi);
    }
    return list;
  }
  
  public static String MassSerialize(ArrayList list) {
    String s = "";
    for (int i = 0; i < list.size(); i++) {
      PlaylistItem pi = (PlaylistItem)list.get(i);
      s += pi.Serialize();
      if ((i + 1) < list.size()) s += "#pils#";
    }
    return s;
  }
}
