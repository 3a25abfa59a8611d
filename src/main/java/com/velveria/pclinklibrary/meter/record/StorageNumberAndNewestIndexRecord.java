/*
 * A record that pairs the received commands with a user plus two integers, a storage number and a
 * newest index, readable through getters.
 */
package com.velveria.pclinklibrary.meter.record;

import com.velveria.pclinklibrary.constant.PCLinkLibraryEnum.User;

import java.util.List;

public class StorageNumberAndNewestIndexRecord extends AbstractRecord {
	public User user;
	public int storageNumber;
	public int newestIndex;
	
	public StorageNumberAndNewestIndexRecord(List<int[]> rawRxCmdList,
			User user, int storageNumber, int newestIndex) {
		super(rawRxCmdList);
		
		this.user = user;
		this.storageNumber = storageNumber;
		this.newestIndex = newestIndex;
	}
	
	public int getNewestIndex() {
		return newestIndex;
	}
	
	public int getStorageNumber() {
		return storageNumber;
	}

	public User getUser() {
		return user;
	}
}
