/*
 * Fragment counterpart that listens for four of the app state events: brand, user data, current
 * vehicle and garage. Observers are built in onCreate, subscribed in onViewCreated and
 * unsubscribed in onDestroyView, so events are handled only while the fragment has a view. Each
 * observer keeps the last event it handled and skips any event with the same timestamp. Unlike the
 * activity, this class does not save the last events to instance state, and all four hooks, the
 * brand hook included, are empty.
 */
package com.pelvizo.companion.base;

import android.os.Bundle;
import android.view.View;

import com.pelvizo.companion.PelvizoApp;
import com.pelvizo.companion.data.AppStateChangeEvent;

import rx.Observer;
import rx.Subscription;

public abstract class AppStateListenerFragment extends DebugLoggingFragment {

    /**
     * Each event kind uses an observer, the subscription opened in onViewCreated and the last
     * event handled. The last events live as long as the fragment instance, so they survive
     * recreation of the view but not a new instance.
     */
    Observer brandChangeObserver;
    Subscription brandChangeEventSubscription;
    AppStateChangeEvent lastBrandChangeEvent;

    Observer userChangeObserver;
    Subscription userChangeEventSubscription;
    AppStateChangeEvent lastUserChangeEvent;

    Observer currentVehicleChangeObserver;
    Subscription currentVehicleChangeEventSubscription;
    AppStateChangeEvent lastCurrentVehicleChangeEvent;

    Observer garageChangeObserver;
    Subscription garageChangeEventSubscription;
    AppStateChangeEvent lastGarageChangeEvent;

    /**
     * Creates the observers for app state change events fired through {@link PelvizoApp}:
     * they are subscribed in onViewCreated() and unsubscribed in onDestroyView().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brandChangeObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent) object;

                // This is the same repeat check as in the activity: an event whose time equals the
                // last handled one is skipped.
                if (lastBrandChangeEvent == null || event.getTime() != lastBrandChangeEvent.getTime()) {
                    AppStateListenerFragment.this.lastBrandChangeEvent = event;
                    // Brand events must carry an Integer, which is unboxed here.
                    AppStateListenerFragment.this.onReceiveBrandChangeEvent((int)event.getData());
                }
            }
        };

        userChangeObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent)object;

                if (lastUserChangeEvent == null || event.getTime() != lastUserChangeEvent.getTime()) {
                    AppStateListenerFragment.this.lastUserChangeEvent = event;
                    AppStateListenerFragment.this.onReceiveUserDataChangeEvent();
                }
            }
        };

        currentVehicleChangeObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent)object;

                if (lastCurrentVehicleChangeEvent == null || event.getTime() != lastCurrentVehicleChangeEvent.getTime()) {
                    AppStateListenerFragment.this.lastCurrentVehicleChangeEvent = event;
                    // Current vehicle events carry nothing the observer reads; only the time
                    // decides whether the hook runs.
                    AppStateListenerFragment.this.onReceiveCurrentVehicleChangeEvent();
                }
            }
        };

        garageChangeObserver = new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                stacktrace(new Exception(e));
            }

            @Override
            public void onNext(Object object) {
                final AppStateChangeEvent event = (AppStateChangeEvent)object;

                if (lastGarageChangeEvent == null || event.getTime() != lastGarageChangeEvent.getTime()) {
                    AppStateListenerFragment.this.lastGarageChangeEvent = event;
                    // Garage events must carry a Boolean.
                    AppStateListenerFragment.this.onReceiveGarageChangeEvent((boolean)event.getData());
                }
            }
        };
    }

    /**
     * All four hooks are empty; subclasses override only the ones they need, and each runs once
     * per distinct event time.
     */
    protected void onReceiveBrandChangeEvent(int selectedBrand) {

    }

    protected void onReceiveUserDataChangeEvent() {

    }

    protected void onReceiveCurrentVehicleChangeEvent() {

    }

    protected void onReceiveGarageChangeEvent(boolean garageChanged) {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subscriptions are opened without checking for existing ones. This relies on onCreate
        // having built the observers first, and on onDestroyView having closed the previous
        // subscriptions before the next onViewCreated.
        brandChangeEventSubscription = PelvizoApp.getInstance().subscribeToBrandChangeEvents(brandChangeObserver);

        userChangeEventSubscription = PelvizoApp.getInstance().subscribeToUserDataChangeEvents(userChangeObserver);

        currentVehicleChangeEventSubscription = PelvizoApp.getInstance().subscribeToCurrentVehicleChangeEvents(currentVehicleChangeObserver);

        garageChangeEventSubscription = PelvizoApp.getInstance().subscribeToGarageChangeEvents(garageChangeObserver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The null checks guard against subscriptions that were never opened.
        if (brandChangeEventSubscription != null) {
            brandChangeEventSubscription.unsubscribe();
        }
        if (userChangeEventSubscription != null) {
            userChangeEventSubscription.unsubscribe();
        }
        if (currentVehicleChangeEventSubscription != null) {
            currentVehicleChangeEventSubscription.unsubscribe();
        }
        if (garageChangeEventSubscription != null) {
            garageChangeEventSubscription.unsubscribe();
        }
    }
}
