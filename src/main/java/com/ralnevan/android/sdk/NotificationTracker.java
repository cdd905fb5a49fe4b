/*
 * Tracks notifications by cp id and notification id, keeping an action log and a nesting level for
 * each record. A view raises the level, reboot resets it to zero and other known actions lower it.
 * After a known action, flushNotifications sends records at zero or below to the stats sender and
 * stops tracking them. recordEvent handles one notification, while recordEventForCp applies an
 * action to every record of a cp.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NotificationTracker
{
	private List<NotificationRecord> notifications = new ArrayList<NotificationRecord>();
	
	/**
	 * A null id or null cp id acts as a wildcard, and the first matching record in insertion order
	 * is returned.
	 */
	private NotificationRecord findNotification(String notificationId, String cpId)
	{
		NotificationRecord result = null;
		
		for(NotificationRecord record : notifications)
		{
			boolean isNotification = (notificationId == null) || notificationId.equals(record.getNotificationId());
			boolean isCp = (cpId == null) || cpId.equals(record.getCpId()); 
			
			if (isNotification && isCp)
			{
				result = record;
				break;
			}
		}
		
		return result;
	}
	
	private void dumpNotifications()
	{
		StringBuffer sb = new StringBuffer();
		for(NotificationRecord record : this.notifications)
		{
			sb.append("   cp id: ").append(record.getCpId()).append(" notification id: " ).append(record.getNotificationId()).append(" nesting: ").append(record.getNestingLevel()).append("\n");
			for(ActionRecord action : record.getActions())
			{
				sb.append("      ").append(action.getName()).append(" at time ").append(action.getTimestamp()).append("\n");
			}
		}
	}
	
	private void applyEvent(String cpId, String notificationId, ActionRecord action, MainService.NotificationStatsSender sender, boolean needScan)
	{
		NotificationRecord notification = findNotification(notificationId, cpId);
		// The first event for an unseen id pair creates its record.
		if (notification == null)
		{
			notification = new NotificationRecord(notificationId, cpId);
			this.notifications.add(notification);
		}
		
		notification.addAction(action);
		
		if("view".equals(action.getName()))
		{
			notification.increaseNesting();
		}
		
		else if("reboot".equals(action.getName()))
		{
			notification.setNestingLevel(0); 
		}
		else if (ActionRecord.isKnownAction(action))
		{
			// Unknown actions are only logged and leave the level unchanged.
			notification.decreaseNesting();
		}
		
		// Example: a view followed by a known closing action leaves level 0, so the record is
		// flushed on the second call; two views need two closing actions.
		if (needScan && ActionRecord.isKnownAction(action)) 
		{
			List<NotificationRecord> notificationList = new ArrayList<NotificationRecord>();
			notificationList.add(notification);
			flushNotifications(notificationList, sender);
		}
	}

	private void flushNotifications(List<NotificationRecord> candidates, MainService.NotificationStatsSender sender)
	{
		dumpNotifications();
		// filter out notifications which have not received "dissmis" event
		for(Iterator<NotificationRecord> iterator = candidates.iterator(); iterator.hasNext(); )
		{
			// Records still above zero stay tracked and can be sent by a later flush.
			if (iterator.next().getNestingLevel() > 0)
			{
				iterator.remove();
			}
		}
		if (candidates.size() > 0)
		{
			sender.sendStats(candidates);
		
			// remove all notifications from the collection
			for(NotificationRecord record : candidates)
			{
				// Removal comes only after the send, so the sender sees every finished record
				// first.
				this.notifications.remove(record);
			}
		}

		dumpNotifications();
	}

	public void recordEventForCp(String cpId, ActionRecord action, MainService.NotificationStatsSender sender)
	{
		// apply update to the notification
		List<NotificationRecord> candidates = new ArrayList<NotificationRecord>();
		// Passes needScan as false so no record is flushed alone; all matches are flushed together
		// below. The tracked list is not changed during this loop, because each record already
		// exists.
		for (NotificationRecord notification: notifications)
		{
			if(cpId != null && cpId.equals(notification.getCpId()))
			{
				applyEvent(cpId, notification.getNotificationId(), action, sender, false);
				candidates.add(notification);
			}
		}
		if( ActionRecord.isKnownAction(action))
		{
			flushNotifications(candidates, sender);
		}
	}
	
	public void recordEvent(String cpId, String notificationId, ActionRecord action, MainService.NotificationStatsSender sender)
	{
		applyEvent(cpId, notificationId, action, sender, true);
	}
	
}
