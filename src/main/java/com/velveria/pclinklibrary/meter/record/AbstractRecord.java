/*
 * Base for every record read from a meter: it keeps the raw received arrays, one int array per
 * received command, and turns them into comma-separated text in three ways.
 */
package com.velveria.pclinklibrary.meter.record;

import java.util.Arrays;
import java.util.List;

/**
 * A abstract class for records returning after use communication API to read.
 *
 */
public abstract class AbstractRecord {
	public List<int[]> rawRxCmdList;
	
	public AbstractRecord(List<int[]> rawRxCmdList) {
		this.rawRxCmdList = rawRxCmdList;
	}
	
	/**
	 * Arrays.toString gives "[1, 2, 3]", and removing the brackets and spaces turns it into
	 * "1,2,3".
	 */
	public String convertRawRxCmdToFormatString(int[] rawRxCmd) {
		return Arrays.toString(rawRxCmd).replace("[", "").
				replace("]", "").
				replaceAll(" ", "");
	}

	/**
	 * Joins each array's text with commas and puts no comma after the last one. An empty list
	 * gives an empty string.
	 */
	public final String convertrawRxCmdListToString() {
		StringBuilder strBuilder = new StringBuilder();
		for(int i = 0; i < rawRxCmdList.size(); i++) {
			int[] rawRxCmd = rawRxCmdList.get(i);
			
			if(i != rawRxCmdList.size() - 1) {
				strBuilder.append(convertRawRxCmdToFormatString(rawRxCmd));
				strBuilder.append(",");
			} else {
				strBuilder.append(convertRawRxCmdToFormatString(rawRxCmd));
			}
		}
		
		return strBuilder.toString();
	}

	public final List<int[]> getRawRxCmdList() {
		return rawRxCmdList;
	}
	
	/**
	 * An 8-value array keeps only indices 2 to 5, and any other length is kept whole. Every value
	 * is followed by a comma, and the final substring removes the last one, so at least one value
	 * must be appended overall.
	 */
	public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToString() {
		StringBuilder strBuilder = new StringBuilder(); 
		for(int[] rawRxCmd : rawRxCmdList) {
			if(rawRxCmd.length == 8)
			{
				for (int i = 2; i < rawRxCmd.length - 2; i++)
				{
					strBuilder.append(rawRxCmd[i]);
					strBuilder.append(",");
				}
			}
			else
			{
				for (int i = 0; i < rawRxCmd.length; i++)
				{
					strBuilder.append(rawRxCmd[i]);
					strBuilder.append(",");
				}
			}
		}
		
		
		return strBuilder.substring(0, strBuilder.length() - 1);
	}
	
	/**
	 * An array whose first value is 0x51 skips its first two entries, and each kept value is
	 * masked to its low byte. For example, [0x51, 7, 300] gives "44". Each array must give at
	 * least one kept value, because deleteCharAt removes that array's trailing comma.
	 */
	public final String trimVelveriaBusHeaderAndTailFromrawRxCmdListAndConvertToStringFor1035() {
		StringBuilder strBuilder = new StringBuilder(); 
		for(int[] rawRxCmd : rawRxCmdList) {
			int spliceIndex = 0;
			if (rawRxCmd[0] == 0x51)
				spliceIndex = 2;
			
			StringBuilder tmp_strBuilder = new StringBuilder();
			for (int i = spliceIndex; i < rawRxCmd.length; i++)
			{
				tmp_strBuilder.append(String.valueOf(rawRxCmd[i] & 0xff));
				tmp_strBuilder.append(",");
			}
			tmp_strBuilder.deleteCharAt(tmp_strBuilder.length() - 1);

			strBuilder.append(tmp_strBuilder.toString());
			strBuilder.append(",");
		}
		
		return strBuilder.substring(0, strBuilder.length() - 1);
	}
}
