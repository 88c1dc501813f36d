package com.lanvilia.dmfa.main.structs;

/**
 * Short tag strings for the two publishing networks.
 */
public class PublishingNetworks
{
	public static String google 		= "G";
	public static String waptrick 	= "WT";
}
