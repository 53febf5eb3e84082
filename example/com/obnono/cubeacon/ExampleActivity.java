/*
 * Overrides each proximity and transition hook of CBActivity to print the beacon's name. The
 * immediate, near, far and entered hooks also print its storyline's title, the exit hook prints
 * the stay time, and the empty hook prints a fixed line.
 */
package com.obnono.cubeacon;

/**
 * The example app's activity: it prints what its hooks receive.
 */
public class ExampleActivity extends CBActivity {

    @Override
    protected void onImmediateBeacon(CBBeacon beacon) {
        System.out.println("immediate: " + beacon.getName() + " - " + beacon.getStoryline().getStorylineTitle());
    }

    @Override
    protected void onNearBeacon(CBBeacon beacon) {
        System.out.println("near: " + beacon.getName() + " - " + beacon.getStoryline().getStorylineTitle());
    }

    @Override
    protected void onFarBeacon(CBBeacon beacon) {
        System.out.println("far: " + beacon.getName() + " - " + beacon.getStoryline().getStorylineTitle());
    }

    @Override
    protected void onEnteredBeacon(CBBeacon beacon) {
        System.out.println("entered: " + beacon.getName() + " - " + beacon.getStoryline().getStorylineTitle());
    }

    @Override
    protected void onExitedBeacon(CBBeacon beacon, long stayTime) {
        // stayTime is printed as received, followed by "s".
        System.out.println("exited: " + beacon.getName() + " after " + stayTime + " s");
    }

    @Override
    protected void onEmptyBeacon() {
        System.out.println("no beacon in range");
    }
}
