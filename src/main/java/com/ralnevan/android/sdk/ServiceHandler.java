/*
 * Runs the service's timed location work on a Handler, keyed by message codes 0 to 4. Code 0
 * decides whether to send data now, wait for fresher data or wait for a network. Code 1 requests
 * an update when stored data is over five minutes old, code 2 sends last known fixes, and code 3
 * re-registers the location listener. Code 4 polls for a connection every five minutes. Blocking
 * work goes to the service's task runner, and later steps are scheduled through service methods.
 */
package com.ralnevan.android.sdk;

import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;

class ServiceHandler extends Handler 
{
	final MainService service;
	
	ServiceHandler(MainService service)
	{
		super();
		
		this.service = service;
	}
	
   /**
    * Whether the mobile or the wifi network is connected. A device without one of these radios
    * has no network info for it.
    */
   private boolean isNetworkConnected()
   {
	   NetworkInfo mobileNetwork = service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	   NetworkInfo wifiNetwork = service.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	   // Either network connected is enough; a missing radio gives null info and counts as not
	   // connected.
	   return (mobileNetwork != null && mobileNetwork.isConnected()) || (wifiNetwork != null && wifiNetwork.isConnected());
   }

   @Override
   public void handleMessage(Message msg) 
   {
       switch (msg.what) 
       {
	   		case 0://SEND_TIMED_DATA
	       	{
	    		// Offline, pending sends are dropped, the update is flagged as pending and one
	    		// code 4 poll starts; removing code 4 first keeps a single poll loop.
	    		if (!isNetworkConnected())
	    		{
	    			service.handler.removeMessages(2);
	    			service.handler.removeMessages(0);
	    			
	    			service.pendingLocationUpdate = true;
	    			
	    			service.handler.removeMessages(4);
	    			service.handler.sendEmptyMessageDelayed(4, 300000L);
	    		}
	    		else
	    		{
	    			long sinceLastSend = System.currentTimeMillis() - service.lastSendTime;
		    		// The setting is in minutes; for example, 5 becomes 300000 ms.
		    		boolean longTimeFromLastUpdate = sinceLastSend > service.settings.getLocationUpdatesFrequency() * 60L * 1000L;   
		    		if (longTimeFromLastUpdate)
		    		{
		    			if (!service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
		    				&& !service.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		    			{
		    				// With neither location provider on, the retry waits 30 minutes
		    				// instead of 15 seconds.
		    				service.scheduleUpdateDelayed(true, 1800000L);
		    			}
		    			else 
		    			{
		    				service.scheduleUpdateDelayed(true, 15000L);
		    			}
		    		}
		    		else
		    		{
			    		long dataAge = System.currentTimeMillis() - service.lastDataTimestamp;
			    		if (dataAge > 15000L)
			    		{
			    			// Starts just past the 10-minute limit, so a missing fix counts as
			    			// stale.
			    			long lastFixAge = 600001L;
			    			if (service.lastData != null) 
			    			{
			    				GeoLocation lastFix = service.lastData.getPreferredFix();
			    				if (lastFix != null) 
			    				{
			    					lastFixAge = (System.currentTimeMillis() - lastFix.getTimestamp());
			    				}
			    			}
			    		
			    			if (lastFixAge > 600000L) 
			    			{
			    				// When the last fix is over 10 minutes old, another send attempt
			    				// is scheduled in 5 minutes.
			    				service.scheduleDelayedSend(300000L);
			    			}
			    			else
			    			{
			    				final MainService.DataListener listener = new MainService.DataListener()
						    	{
									@Override
									public void onDataReady(LocationData data)
									{
										service.sendLocationInfo(data);
										service.scheduleNextSend();
									}
						    	};
						    	
						    	Runnable runner = new Runnable()
						    	{
									@Override
									public void run()
									{
										// Without stored data, fresh data is gathered first, and
										// the listener then sends it and schedules the next send.
										if (service.lastData == null)
										{
											service.sendTimedData(listener);
										}
										else
										{
											listener.onDataReady(service.lastData);
										}
									}
						    	};
						    	
						    	service.taskRunner.submit(runner);
			    			}
			    		}
			    		else
			    		{
			    			// Waits until 1 s after the data turns 15 s old; for example, an age
			    			// of 4000 ms gives 12000 ms.
			    			long delay = 15000L - dataAge + 1000L;
			    			service.scheduleDelayedSend(delay);
			    		}
		    		}
	    		}
	    		
	    		break;
	       	}
	       	
	       	case 1://SCHEDULED_SEND_ALARM
	       	{
	       		long dataAge = System.currentTimeMillis() - service.lastDataTimestamp;
	       		// Only data older than 5 minutes triggers an update request.
	       		if (dataAge > 300000L)
	       		{
	       			boolean needsUpdate = true;
	       			
	       			// In tracking mode 1, an update is skipped when the history has nothing
	       			// newer than the data already sent.
	       			if (service.trackingMode == 1)
	       			{
	       				if (Comparer.areEqual(service.lastData, service.locationHistory.getLast()))
	       				{
	       					needsUpdate = false;
	       				}
	       			}
	       			
	       			if (needsUpdate) service.scheduleUpdateDelayed(false, 5000L);
	       		}
	       		
	       		break;
	       	}
	       	
	       	case 2://SEND_LAST_LOCATION_REQUEST
	       	{
	       		Runnable runner = new Runnable()
				{
					@Override
					public void run()
					{
						MainService.DataListener listener = new MainService.DataListener()
						{
							@Override
							public void onDataReady(LocationData data)
							{
								service.scheduleUpdateDelayed(false, 5000L);
							}
						};
						
						// Both providers are checked independently, so two fixes may be sent, each
						// followed by its own update request.
						if (service.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
		        		{
			        		Location lastLocation = service.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER); 
							if (lastLocation != null) service.sendLocationData(lastLocation, listener);
		        		}
		        		
		        		if (service.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) 
		        		{
		        			Location lastLocation = service.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
			        		if (lastLocation != null) service.sendLocationData(lastLocation, listener);
		        		}
					}
				};
				
				service.taskRunner.submit(runner);
				
	       		break;
	       	}
			
			case 3://REBIND_LOCATION_LISTENER
				// Removing the listener first keeps it from being registered twice.
				service.locationManager.removeUpdates(service.locationListener);
				service.requestLocationUpdates();
				
	       		break;
			
			case 4://WAIT_FOR_CONNECTION
			{
	    		if (isNetworkConnected())
	    		{
	    			// Once connected again, an update is requested in 15 seconds and no further
	    			// poll is queued.
	    			service.scheduleUpdateDelayed(false, 15000L);
	    		}
	    		else
	    		{
	    			service.handler.sendEmptyMessageDelayed(4, 300000L);
	    		}
	    		
	    		break;
			}

           default:
           super.handleMessage(msg);
       }
   }
}
