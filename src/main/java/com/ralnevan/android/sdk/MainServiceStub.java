/*
 * Answers the remote service interface by finding an AppRegistration by cpId in the service's
 * account store, then reading or changing its NotificationSettings and saving it back. After a
 * frequency or GPS change it calls reloadSettings so the service picks up the stored values.
 * Getters fall back to fixed defaults when no registration matches the cpId. Registering replays a
 * registration's stored settings through this stub's own setters, and several setters hand off
 * directly to update methods on MainService.
 */
package com.ralnevan.android.sdk;

import android.os.RemoteException;

/**
 * Implementation of the {@link IMainService.MainServiceStub} that forwards the calls to the {@link MainService}.
 */
class MainServiceStub extends IMainService.MainServiceStub {

    /**
     * Every call here reaches the account store, settings and update methods of this service.
     */
    final MainService service;

    MainServiceStub(MainService service) {
        this.service = service;
    }

    @Override
    public void changeCpId(String oldCpId, String newCpId, String packageName, IRegisterCpIdListener listener)
            throws RemoteException {
        // Both ids must be non-empty; otherwise nothing changes and the listener is not called.
        if (oldCpId != null && oldCpId.length() > 0 && newCpId != null && newCpId.length() > 0) {
            AppRegistration app = service.accountStore.findAppByCpId(oldCpId);
            // If no registration exists for oldCpId, the listener is still called, but with
            // oldCpId, so a caller can tell the rename did not happen.
            String finalCpId = oldCpId;

            if (app != null) {
                app.setCpId(newCpId);
                app.setPackageName(packageName);
                service.accountStore.saveApp(app);
                finalCpId = newCpId;
            }

            if (listener != null) {
                listener.onCpIdRegistered(finalCpId);
            }
        }
    }

    @Override
    public int getGpsUsageFrequency(String cpId) throws RemoteException {
        int result;
        AppRegistration app = service.accountStore.findAppByCpId(cpId);

        if (app != null) {
            result = app.getSettings().getGpsProviderFrequency();
        } else {
            // An unregistered cpId gets a GPS frequency of 20.
            result = 20;
        }

        return result;
    }

    @Override
    public int getLocationTrackingFrequency(String cpId) throws RemoteException {
        int result;
        AppRegistration app = service.accountStore.findAppByCpId(cpId);

        if (app != null) {
            result = app.getSettings().getLocationUpdatesFrequency();
        } else {
            // An unregistered cpId gets a location frequency of 5.
            result = 5;
        }

        return result;
    }

    @Override
    public String getUserKey(String cpId) throws RemoteException {
        String userKey = null;
        final AppRegistration app = service.accountStore.findAppByCpId(cpId);

        if (app != null) {
            userKey = app.getUserKey();
        }

        return userKey;
    }

    @Override
    public boolean isDeliveringNotifications(String cpId) throws RemoteException {
        boolean isOn;
        AppRegistration app = service.accountStore.findAppByCpId(cpId);

        if (app != null) {
            isOn = app.getSettings().isDeliverNotifications();
        } else {
            // An unknown cpId reports notifications, statistics and tracking as on, while GPS use
            // below defaults to off.
            isOn = true;
        }

        return isOn;
    }

    @Override
    public boolean isSendingAppStatistics(String cpId) throws RemoteException {
        boolean isOn;
        AppRegistration app = service.accountStore.findAppByCpId(cpId);

        if (app != null) {
            isOn = app.getSettings().isSendAppStatistics();
        } else {
            isOn = true;
        }

        return isOn;
    }

    @Override
    public boolean isTrackingLocation(String cpId) throws RemoteException {
        boolean isOn;
        AppRegistration app = service.accountStore.findAppByCpId(cpId);

        if (app != null) {
            isOn = app.getSettings().isDoLocationUpdates();
        } else {
            isOn = true;
        }

        return isOn;
    }

    @Override
    public boolean isUsingGps(String cpId) throws RemoteException {
        boolean isOn;
        AppRegistration app = service.accountStore.findAppByCpId(cpId);

        if (app != null) {
            isOn = app.getSettings().isUseGpsProvider();
        } else {
            isOn = false;
        }

        return isOn;
    }

    @Override
    public void registerCpId(String cpId, String packageName, IRegisterCpIdListener listener)
            throws RemoteException {
        if (cpId != null && cpId.length() > 0) {
            AppRegistration app = service.accountStore.findAppByCpId(cpId);

            // An existing registration is reused, so registering again keeps its settings and only
            // updates the cpId and package name.
            if (app == null) {
                app = new AppRegistration();
            }

            app.setCpId(cpId);
            app.setPackageName(packageName);
            service.accountStore.addApp(app);

            // Replays the stored settings through this stub's setters so the service applies them.
            // Tracking is passed frequency 0 here, and the stored frequency is applied by the
            // next-but-one call.
            NotificationSettings settings = app.getSettings();
            setNotificationsDelivery(cpId, settings.isDeliverNotifications());
            setLocationTracking(cpId, settings.isDoLocationUpdates(), 0);
            setLocationTrackingFrequency(cpId, settings.getLocationUpdatesFrequency());
            setGpsUsage(cpId, settings.isUseGpsProvider());
            setGpsUsageFrequency(cpId, settings.getGpsProviderFrequency());

            if (listener != null) {
                listener.onCpIdRegistered(cpId);
            }
        }
    }

    @Override
    public void setAppStatisticsSending(String cpId, boolean isOn) throws RemoteException {
        service.updateAppStatisticsSending(cpId, isOn);
    }

    @Override
    public void setGpsUsage(String cpId, boolean isOn) throws RemoteException {
        // Read before the change and the reload, so the check below can compare the service-wide
        // GPS flag from before and after this app's change.
        boolean prevIsUseGpsProvider = service.settings.isUseGpsProvider();

        AppRegistration app = service.accountStore.findAppByCpId(cpId);

        if (app != null) {
            app.getSettings().setUseGpsProvider(isOn);
            service.accountStore.saveApp(app);
            service.reloadSettings();

            // Location updates restart only when tracking is on and the service-wide GPS flag went
            // from off to on. For example, false before and true after the reload restarts them;
            // turning GPS off never restarts.
            if (service.settings.isDoLocationUpdates() && !prevIsUseGpsProvider && service.settings.isUseGpsProvider()) {
                service.restartLocationUpdates(false);
            }
        }
    }

    @Override
    public boolean setGpsUsageFrequency(String cpId, int frequency) throws RemoteException {
        boolean result = false;

        // Returns true only when frequency is at least MIN_GPS_FREQUENCY and the cpId is
        // registered; a lower value is rejected without touching storage.
        if (frequency >= PersistentLocationManager.MIN_GPS_FREQUENCY) {
            AppRegistration app = service.accountStore.findAppByCpId(cpId);

            if (app != null) {
                app.getSettings().setGpsProviderFrequency(frequency);
                service.accountStore.saveApp(app);
                result = true;

                // Reloads after saving so the service reads the new frequency from the store.
                service.reloadSettings();
            }
        }

        return result;
    }

    @Override
    public void setLocationTracking(String cpId, boolean isOn, int frequency) throws RemoteException {
        service.updateLocationTracking(cpId, isOn, frequency);

    }

    @Override
    public boolean setLocationTrackingFrequency(String cpId, int frequency) throws RemoteException {
        boolean result = false;

        // Same rule as the GPS frequency, using MIN_UPDATES_FREQUENCY; lower values return false
        // and change nothing.
        if (frequency >= PersistentLocationManager.MIN_UPDATES_FREQUENCY) {
            AppRegistration app = service.accountStore.findAppByCpId(cpId);

            if (app != null) {
                app.getSettings().setLocationUpdatesFrequency(frequency);
                service.accountStore.saveApp(app);
                result = true;

                service.reloadSettings();
            }
        }

        return result;
    }

    @Override
    public void setNotificationsDelivery(String cpId, boolean isOn) throws RemoteException {
        service.updateNotificationsDelivery(cpId, isOn);
    }

    @Override
    public void setUserKey(String cpId, String userKey, final ISetUserKeyListener listener)
            throws RemoteException {
        // The false flag is passed through to MainService.setUserKey unchanged.
        service.setUserKey(cpId, userKey, false, listener);
    }
}
