package com.lanvilia.dmfa.main.structs;

/**
 * The five web view slots come first. Reordering the constants changes their ordinal() values.
 */
public enum VisibleScreenTypes
{
    webView1,
    webView2,
    webView3,
    webView4,
    webView5,
    downloadManager,
    fileManager,
    musicPlayer
}
