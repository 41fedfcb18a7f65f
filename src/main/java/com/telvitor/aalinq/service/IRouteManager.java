/*
 * Declares route selection: callers read the available and current ROUTE, force USB or toggle, and
 * hear about changes through IRouteManagerCallback.
 */
package com.telvitor.aalinq.service;

import java.util.EnumSet;

/**
 * Audio output routes the service can switch between: the car board over USB or a Bluetooth
 * device.
 */
public interface IRouteManager {

    enum ROUTE {
        ROUTE_NONE,
        ROUTE_USB,
        ROUTE_BLUETOOTH
    }

    interface IRouteManagerCallback {
        void onRouteChanged(ROUTE route);
    }

    /**
     * Returned as an EnumSet, so it can be empty or hold any mix of the ROUTE constants.
     */
    EnumSet<ROUTE> getAvailableRoutes();

    ROUTE getCurrentRoute();

    boolean isAnyBluetoothRouteSelected();

    void selectUSBRoute();

    void toggleRoute();
}
