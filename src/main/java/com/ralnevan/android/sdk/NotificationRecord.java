/*
 * Keeps one notification's id, its cp id, a nesting counter and an ordered list of action records,
 * and copies them to and from a Bundle. Each action is stored under the record's prefix plus "-"
 * and its index, with the list length under ACTION_LIST_SIZE.
 */
package com.ralnevan.android.sdk;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification with its recorded actions, which can be stored in a bundle.
 */
class NotificationRecord {
	private String notificationId;
	private String cpId;
	private List<ActionRecord> actions = new ArrayList<ActionRecord>();
	private int nestingLevel = 0;

	public NotificationRecord() {
		
	}

	public NotificationRecord(String notificationId, String cpId) {
		this.notificationId = notificationId;
		this.cpId = cpId;
	}

	/**
	 * Replaces the current actions rather than adding to them. If the size key is absent, getInt
	 * gives 0 and the list stays empty. Returns this so it can be chained after the constructor.
	 */
	public NotificationRecord load(Bundle bundle, String prefix) {
		notificationId = bundle.getString("NOTIFICATION_ID" + prefix);
		cpId = bundle.getString("CP_ID" + prefix);
		nestingLevel = bundle.getInt("NESTING_LEVEL");
		
		actions.clear();
		
		int actionListSize = bundle.getInt("ACTION_LIST_SIZE" + prefix);
		for (int i = 0; i < actionListSize; i++) {
			ActionRecord action = new ActionRecord().readFrom(bundle, prefix + "-" + i);
			actions.add(action);
		}
		
		return this;
	}

	public String getNotificationId() {
		return notificationId;
	}

	public void setNestingLevel(int nestingLevel) {
		this.nestingLevel = nestingLevel;
	}

	/**
	 * Appends when the list is empty, when the last action is not a known action, or while nesting
	 * is above zero. At nesting 0 after a known action, the new action is dropped.
	 */
	public void addAction(ActionRecord action) {
		int listSize = actions.size();
		ActionRecord lastAction = (listSize - 1 < 0) ? null : actions.get(listSize - 1);
		if (lastAction == null || 
				!ActionRecord.isKnownAction(lastAction) || 
				(nestingLevel > 0))
			actions.add(action);
	}

	public String getCpId() {
		return cpId;
	}

	public void save(Bundle bundle, String prefix) {
		bundle.putString("NOTIFICATION_ID" + prefix, notificationId);
		bundle.putString("CP_ID" + prefix, cpId);
		bundle.putInt("NESTING_LEVEL", nestingLevel);
		
		int listSize = actions.size();
		bundle.putInt("ACTION_LIST_SIZE" + prefix, listSize);
		for (int i = 0; i < listSize; i++)
			actions.get(i).writeTo(bundle, prefix + "-" + i);
	}

	public int getNestingLevel() {
		return nestingLevel;
	}

	public void increaseNesting() {
		nestingLevel++;
	}

	public void decreaseNesting() {
		nestingLevel--;		
	}

	public List<ActionRecord> getActions() {
		return actions;
	}
}
