/*
 * Names the kinds of files the file manager tells apart; getPathHash builds thumbnail file names
 * from these constant names.
 */
package com.lanvilia.dmfa.filemanager.structs;

public enum FileTypes {
   apk,
   music,
   video,
   image,
   other,
   folder,
   zip,
   webpage;
}
