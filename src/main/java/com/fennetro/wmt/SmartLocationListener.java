package com.fennetro.wmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

/**
 * Wrapper around LocationListener that adds oft-desired functionality:
 * <ul><li>Dual-provider concept. A <tt>SmartLocationListener</tt> is associated with
 *         at most one location provider (GPS or Network) at any given time. However it
 *         can change the provider on the fly via {@link #requestLocationUpdates(Provider, long, float)}.
 *     <li>Handles the spurious "STOPPED" event that GPS fires: a STOPPED status is only
 *         reported if no location arrives within one second.
 *     <li>Provides a set of callbacks that are launched only when particular conditions are met.
 *         <ul><li>{@link #onLocationChanged(Location)} when a location update arrives.
 *             <li>{@link #onStatusChanged(Status)} when the provider status changes.
 *             <li>{@link #onStop()} on {@link #stop()}.
 *             <li>{@link #onAbort()} on {@link #abort()}.</ul>
 *     <li>For the network provider, tracks the availability of mobile or wifi connectivity.</ul>
 *     
 *  This class is thread-safe. Calls may be made to this class from background threads,
 *     the only caveat is that the onXXX callbacks are invoked in one of the system-provided
 *     message-loop threads, so the callbacks should not perform long-running operations, and
 *     must be prepared for other callbacks to occur while they are running.
 */
public abstract class SmartLocationListener {

	public static enum Provider { NONE, GPS, NETWORK }
    public static enum Status {       PROVIDER_AVAILABLE, 
	                        	      PROVIDER_UNAVAILABLE, 
	                        	      PROVIDER_STOPPED, 
	                        	      PROVIDER_ENABLED, 
	                        	      PROVIDER_DISABLED, 
	                        	      UNKNOWN };
	    
    private String LOG_TAG = "LocLstn";
    
    private Context                 mContext = null;
    private LocationManager         mLocationManager = null;

    private MyLocationListener      mLocationListener = null;
    private MyGpsStatusListener     mGpsStatusListener = null;
    private MyNetworkStatusListener mNetworkStatusListener = null;

    /**
     * Must be synchronized, or else the onXXX callbacks might be passed a stale
     * value.
     */
    private Provider mProvider = null;
    
    private String   mName = null;
    
    private boolean mProviderEnabled = false;
    private boolean mProviderAvailable = false;
    
    /**
     * Generation counter. Each inner listener captures the value current when it is created, and
     * events carrying an older value are dropped. Late callbacks from a replaced provider
     * therefore cannot change the flags or reach the onXXX callbacks.
     */
    private int mPhase = 0;


//----- Listener-issued event callbacks ---------------------

    /**
     * Launched when the location changes.
     */
    public void onLocationChanged(Location location) { }

    /**
     * Launched when the location is either enabled/disabled or connected/disconnected.
     */
    public void onStatusChanged(Status status) { }

    /**
     * Launched when {@link #stop()} is called.
     */
    public void onStop() { }

    /** 
     * Launched when location listener is stopped by {@link #abort()}.
     */
    public void onAbort() { }
    
//-----------------------------------------------------------


    public SmartLocationListener(Context context, String name) {
        mContext = context;
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        mName = name;
        // Each instance logs under "LocLstn.<name>", so several listeners can be told apart in the
        // log.
        LOG_TAG = LOG_TAG + "." + mName;
    }

	/**
     * Launches the Location Listener, and set the LocationProvider to be used.
     * If the provider is already active, this function kills the previous listener and
     *    sets up the new one.
     *
     * @param provider which provider to use.  Values:<ul>
     *                         <li><tt>GPS</tt> to use GPS provider.
     *                         <li><tt>NETWORK</tt> to use Network provider.
     *                         <li><tt>NONE</tt> is not handled; the request fails and is logged.
     *                 </ul>
     * @param minTime the minimum time interval for notifications, in milliseconds. This field is only used as a hint to conserve
     *     power, and actual time between location updates may be greater or lesser than this value.
     * @param minDistance the minimum distance interval for notifications, in meters. 
     *
     * @return the previous location-provider used, or <tt>NONE</tt> if
     *     no location listener was running.
     */
    public synchronized Provider requestLocationUpdates(Provider provider, long minTime, float minDistance) {
    	// this needs to be incremented before each requestLocationUpdates request in order to ensure that
    	// pending actions from the previous provider are ignored.
    	mPhase++;
    	
    	// kill() must be called before assignment to mProvider since it sets the
    	// return value.
        Provider previousMethod = kill();
        
        mProvider = provider;
        mProviderEnabled  = true;   // give the provider the benefit of the doubt
        mProviderAvailable = true;  // give the provider the benefit of the doubt

        String providerString = null;
        // provider must be non-null, because switching on a null enum throws NullPointerException.
        // With NONE, providerString stays null and no status listener is added below.
        switch (mProvider) {
          case GPS:       providerString = LocationManager.GPS_PROVIDER;
                          break;
          case NETWORK:   providerString = LocationManager.NETWORK_PROVIDER;
                          break;
          default:        Log.e(LOG_TAG, "Unhandled provider " + mProvider);
        }

        /*
         * Add special listeners
         */
        switch (provider) {
          case GPS:
            mGpsStatusListener = new MyGpsStatusListener(mPhase);
            mLocationManager.addGpsStatusListener(mGpsStatusListener);
            break;
          case NETWORK:
            // Register for network status changes
            mNetworkStatusListener = new MyNetworkStatusListener(mPhase);
            // mLocationListener is still null here, so isRunning() is false. This call only seeds
            // mProviderAvailable from the current connectivity and does not invoke
            // onStatusChanged().
            _onNetworkStatusChanged(mPhase);          // Launch once for initial case.

            mContext.registerReceiver(mNetworkStatusListener, 
                                      new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            break;
        }
        
        /*
         * Set location listener
         */
        mLocationListener = new MyLocationListener(mPhase);
        try {
            // A failed request is only logged. The previous provider is still returned, and any
            // status listener added above stays registered until the next kill().
            mLocationManager.requestLocationUpdates(providerString, minTime, minDistance, mLocationListener);
            Log.d(LOG_TAG, "Requested updates from " + mProvider);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Unable to request updates from " + mProvider);
        }
        
        return previousMethod;
    }

    /**
     * @return provider used for recording, or <tt>null</tt> if it has not been
     *     initialized.
     */
    public synchronized Provider getProvider() {
        return mProvider;
    }

    /**
     * Maintains state on whether the method provider (GPS or network) 
     * is available for use.
     * 
     * @return <tt>true</tt> if the provider is available.
     */
    public synchronized boolean isProviderAvailable() {
        return mProviderAvailable;
    }

    /**
     * Maintains state on whether the method provider (GPS or network) 
     * is enabled for use.
     * 
     * @return <tt>true</tt> if the provider is enabled.
     */
    public synchronized boolean isProviderEnabled() {
        return mProviderEnabled;
    }

    /**
     * @return <tt>true</tt> if the provider is both enabled and available.
     */
    public synchronized boolean isProviderActive() {
        return isProviderEnabled() && isProviderAvailable();
    }

    /**
     * @return <tt>true</tt> if a location listener is running.
     */
    public synchronized boolean isRunning() {
        return (mLocationListener != null);
    }

    /**
     * Stops the location listener cleanly.  Invokes the {@link #onStop()}
     *    callback if a listener was running.
     *
     * @return the previous provider that was in use, or <tt>NONE</tt>
     *         if there was no prior one.
     */
    public synchronized Provider stop() {
        Provider previousMethod = kill();

        if (previousMethod != Provider.NONE) {
            onStop();
        }
        return previousMethod;
    }

    /** 
     * Stops the location listener and invokes the {@link #onAbort()} callback
     * if a listener was running.
     *
     * @return the previous provider that was in use, or <tt>NONE</tt>
     *         if there was no prior one.
     */
    public synchronized Provider abort() {
    	Provider previousMethod = kill();

        if (previousMethod != Provider.NONE) {
            onAbort();
        }
        return previousMethod;    	
    }



    /** 
     * Removes all listeners without invoking any callback.
     *
     * @return the previous provider that was in use, or <tt>NONE</tt>
     *         if no location listener was running.
     */
    public synchronized Provider kill() {
    	// kill() never resets mProvider, so getProvider() keeps returning the last requested
    	// provider after stop(), abort() or kill(). It is null only before the first request.
    	Provider previousMethod = mProvider;

    	if (mGpsStatusListener != null) {
            mLocationManager.removeGpsStatusListener(mGpsStatusListener);
    		mGpsStatusListener = null;
    	}
    	if (mNetworkStatusListener != null) {
            mContext.unregisterReceiver(mNetworkStatusListener);
    		mNetworkStatusListener = null;
    	}
      	if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
    		mLocationListener = null;
    	} 
    	else {
    		// The result depends on whether a location listener exists, not on mProvider. A second
    		// kill() therefore returns NONE, and stop() or abort() then skip their callbacks.
    		previousMethod = Provider.NONE;
    	}

        return previousMethod;    	
    }



//------------------------------------------------------------------------------
//----- Location Provider event handling routines ----------------------------
//------------------------------------------------------------------------------
    
    class MyGpsStatusListener implements GpsStatus.Listener { 

        private boolean mStoppedEventDismissed = false;
        private int     mPhase;
        
        public MyGpsStatusListener(int phase) {
        	mPhase = phase;
        }
        
        /**
         * Deal with the spurious EVENT_GPS_STATUS_STOPPED event sent by the GPS system
         * every few seconds.  This is complicated by the fact that non-spurious
         * EVENT_GPS_STATUS_STOPPED events are also sent when the connection is
         * actually lost for real.
         * 
         * Hence the step is: when a GPS_STATUS_STOPPED event is received, wait one
         *    second.  If it is not dismissed in that time, then it's for real, and
         *    report PROVIDER_STOPPED.
         * 
         */
        public void onGpsStatusChanged(int event) {
        	if (event == GpsStatus.GPS_EVENT_STOPPED) {
                Thread t = 
                    new Thread() {
                	public void run() {
                        // Only the wait and the dismissed check hold this listener's lock.
                        // PROVIDER_STOPPED is reported after the lock is released.
                        // _onLocationChanged takes the outer object's lock and then this one, so
                        // taking them in the opposite order here could deadlock.
                        synchronized (MyGpsStatusListener.this) {                            
                            try {
                                MyGpsStatusListener.this.wait(1000);  // commentary in method jdoc'
                            } catch (InterruptedException e) {
                                // Jump the gun
                            }
                            // The flag is read after the wait instead of relying on the wakeup
                            // alone. A location that arrives before this thread starts waiting
                            // therefore still dismisses the event once the one-second timeout
                            // ends. The flag is then cleared so it cannot dismiss a later STOPPED
                            // event.
                            if (mStoppedEventDismissed) {
                                mStoppedEventDismissed = false;
                                return;
                            }
                        }
                        // Event was not dismissed: the event is real!
                        _onStatusChanged(mPhase, Status.PROVIDER_STOPPED);
                	}
                };
                // Clearing the flag before starting the thread keeps an earlier location update
                // from cancelling this STOPPED event. wait() releases the lock, so
                // dismissStoppedEvent() can set the flag during the one-second window.
                synchronized (this) {
                    mStoppedEventDismissed = false;
                    t.start();
                }
        	}
        }

        public void dismissStoppedEvent() {
            // Notify waiting thread
            synchronized (this) {
                mStoppedEventDismissed = true;
                this.notifyAll();
            }
        }
      }


    
    private class MyLocationListener implements LocationListener {

    	int mPhase;
    	
    	public MyLocationListener(int phase) {
    		mPhase = phase;
    	}
    	
        public void onProviderDisabled(String provider) {
            // called when user disables the provider, either from the
            // location control panel or from the location settings part of the
            // main settings panel.
            _onStatusChanged(mPhase, Status.PROVIDER_DISABLED);
        }

        public void onProviderEnabled(String provider) {
            // called when the provider is enabled (user enabled it on the
            // location control panel or made available an inactive source) 
        	_onStatusChanged(mPhase, Status.PROVIDER_ENABLED);
        }

        /**
         * TEMPORARILY_UNAVAILABLE and any other status code fall to default and leave the
         * availability flag unchanged.
         */
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Called when provider status changes (e.g., if it starts or stops 
            // locating due to no provider being available, etc).
            switch (status) {
              case LocationProvider.AVAILABLE:                           // AVAILABLE = new connection established
            	_onStatusChanged(mPhase, Status.PROVIDER_AVAILABLE);
                break;
              case LocationProvider.OUT_OF_SERVICE:
              	_onStatusChanged(mPhase, Status.PROVIDER_UNAVAILABLE);
                break;
              default:
                  break;
            }
        }

        public void onLocationChanged(Location location) {
            // called when the listener is notified with a location update from
            // the provider
           	_onLocationChanged(mPhase, location);
        }
    }

//---------------------------------------------------------------------
//----- Private helpers -----------------------------------------------
//---------------------------------------------------------------------
    
    /**
     * Forwards a location update to {@link #onLocationChanged(Location)} if it
     *     belongs to the current listener.
     */
    private synchronized void _onLocationChanged(int phase, Location location) {
      // It is possible to receive onLocationChanged events slightly after kill().  This check eliminates one potential side-effect of this.
      if ((phase == mPhase) && isRunning()) {
          // A location fix shows GPS is still delivering, so any pending STOPPED report from the
          // status listener is cancelled.
          if (mGpsStatusListener != null) {
    	     mGpsStatusListener.dismissStoppedEvent();           // dismiss spurious STOPPED event
          }
			
	     // call event callback
	     onLocationChanged(location);
      }
    }


    private synchronized void _onStatusChanged(int phase, Status status) {
      if (phase == mPhase) {
          switch (status) {
            case PROVIDER_AVAILABLE:
               mProviderAvailable = true;
               break;
            case PROVIDER_UNAVAILABLE:
               mProviderAvailable = false;
               break;
            case PROVIDER_ENABLED:
               mProviderEnabled = true;
               break;
            case PROVIDER_DISABLED:
               mProviderEnabled = false;
               break;
            default:
               break;
          }
          
          // call event callback
          if (isRunning()) {
             Log.i(LOG_TAG, "Location provider '" + mProvider + "' is " + status);

             // The callback runs while this object's monitor is held, so a callback that blocks
             // delays every synchronized method of this class.
             onStatusChanged(status);  		 
          }
      }
    }
    
    /**
     * Not synchronized itself; each _onStatusChanged call takes the lock separately. If a new
     * request bumps mPhase between the connectivity lookup and the report, the stale phase turns
     * the report into a no-op.
     */
    private void _onNetworkStatusChanged(int phase) {
    	ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo info = connManager.getActiveNetworkInfo();

    	// No active network at all is treated as the provider being unavailable.
    	if (info == null) {
    		_onStatusChanged(phase, Status.PROVIDER_UNAVAILABLE);
    	}
    	else {
    		if (info.isAvailable() == false) {
    			_onStatusChanged(phase, Status.PROVIDER_UNAVAILABLE);
    		}
    		else {
    			int netType = info.getType();
    		    // Only mobile and Wi-Fi count as usable networks. Any other active type, or a
    		    // mobile or Wi-Fi network that is not yet connected, is reported as
    		    // PROVIDER_UNAVAILABLE.
    		    switch (netType) {
    			case ConnectivityManager.TYPE_MOBILE:
    			case ConnectivityManager.TYPE_WIFI:
    				if (info.isConnected() == true) {
    					_onStatusChanged(phase, Status.PROVIDER_AVAILABLE);
    				}	
    				else {
    					_onStatusChanged(phase, Status.PROVIDER_UNAVAILABLE);    					
    				}
    				break;
    			default:
    				_onStatusChanged(phase, Status.PROVIDER_UNAVAILABLE);
    				break;
    			}
    		
    		}
    	}
    }
    
	class MyNetworkStatusListener extends BroadcastReceiver {

		private int mPhase;
		
		public MyNetworkStatusListener(int phase) {
    		mPhase = phase;
    	}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			_onNetworkStatusChanged(mPhase);
		}
		
	}

	
}
